#!/usr/bin/env python3
"""Write blank placeholder resources into src/main/resources/: transparent (or flat-colour) PNGs
at the sizes the drawing code cuts them by, empty MIDI songs, the .a2 animations and /res.pak.
Sprites are flat colour boxes so that they show. Run from anywhere: python3 tools/make_placeholders.py"""
import os
import struct
import zlib

from make_a2 import a2_bytes, simple
from make_pak import write as write_pak

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
DARK = (32, 16, 8, 255)
CLEAR = (0, 0, 0, 0)
HERO, MATE, NPC, MON, FLY = (40, 80, 220, 255), (40, 180, 200, 255), (230, 200, 60, 255), (200, 40, 40, 255), (240, 240, 240, 255)
GREY = (120, 120, 120, 255)

# name: (width, height, colour)
IMAGES = {
    '/logo/biaoti.png': (200, 120, CLEAR),      # sound prompt picture, centred
    '/logo/soundAsk.png': (176, 16, CLEAR),     # 22 frames 8 px wide (drawIntro2)
    '/logo/bg.png': (176, 208, DARK),           # logo sequence backdrop, 176x208
    '/logo/last.png': (120, 80, CLEAR),         # exit / channel screens
    '/logo/logo13.png': (120, 24, CLEAR),
    '/pic/fengmian.png': (240, 320, DARK),      # title background
    '/pic/d_zs.png': (8, 8, CLEAR),             # panel corner (>= 7 border columns)
    '/pic/dazi.png': (96, 7 * 24, CLEAR),       # 7 frames stacked (menuItems.length)
    '/pic/xiaozi.png': (64, 7 * 16, CLEAR),     # 7 frames stacked
    '/pic/dian_f.png': (6, 6, CLEAR),           # title particle
    '/pic/d_jt.png': (12, 12, CLEAR),           # volume / menu arrow
    '/pic/key0.png': (12, 12, CLEAR),           # dialog "press a key" icon
    '/action/biaoqing.png': (16, 16, CLEAR),    # face emotes (face.a2)
}
for i in range(8):                              # logo0..5 figures, logo6/logo7 overlays
    IMAGES['/logo/logo%d.png' % i] = (40, 40, CLEAR)
for i in range(3):                              # j0..j2 title menu pieces
    IMAGES['/pic/j%d.png' % i] = (140, 50, CLEAR)

# Game: HUD, mini-games, battle UI (/pic/), sprites and effects (/action/).
for n in ['caidan', 'jinnang', 'num1', 'num7', 'z_dhz', 'z_dhs', 'z_dw', 'z_ht', 'bao_s',
          'zhanjt', 'shengji', 'f_jiantou']:
    IMAGES['/pic/%s.png' % n] = (32, 24, CLEAR)
IMAGES.update({
    '/pic/xianping_s.png': (16, 40, CLEAR),     # spirit gauge, filled by height
    '/pic/xianping.png': (40, 40, CLEAR),
    '/pic/laohuji.png': (160, 120, GREY),       # slot machine (laohuji.a2 image 0)
    '/pic/z_h.png': (55, 6 * 22, CLEAR),        # 6 rows
    '/pic/z_l.png': (3 * 8, 8, CLEAR),          # 3 frames across
    '/pic/d_2.png': (20, 20, CLEAR),            # bag cell
    '/pic/ballbg.png': (96, 96, GREY),          # prize-ball popup backdrop, ball centred on it
    # picture job; fits the screen: a taller one scrolls, but Draw.drawRegionAlpha then throws
    '/pic/juanzhou.png': (200, 200, (180, 150, 90, 255)),
})
for i in range(3):
    IMAGES['/pic/ball%d.png' % i] = (24, 24, [(220, 60, 60, 255), (60, 200, 60, 255), (60, 60, 220, 255)][i])
    IMAGES['/pic/head_%d.png' % (i + 1)] = (24, 24, CLEAR)   # battle stats strip, one per member
for n in ['huang', 'lv', 'lan', 'bao']:         # digit strips: 10 glyphs across
    IMAGES['/pic/%s.png' % n] = (10 * 8, 10, CLEAR)
SPRITES = {'hero': HERO, 'mate': MATE, 'npc': NPC, 'npc2': (200, 120, 220, 255), 'mon': MON,
           'n_fei': FLY}
for n, c in SPRITES.items():
    IMAGES['/action/%s.png' % n] = (24, 32, c)
for n, c in [('hero_b', HERO), ('mate_b', MATE), ('mon_b', MON), ('boss_b', (120, 20, 20, 255))]:
    IMAGES['/action/%s.png' % n] = (40, 48, c)
for n in ['y', 'eff_qun', 'bisha', 'yunxuan', 'd_1', 'xuanyun2', 'eff17', 'eff5', 'eff6', 'shenqi']:
    IMAGES['/action/%s.png' % n] = (32, 32, CLEAR)
SKILL_EFFECTS = [1, 2, 3, 4]                    # skill.tbd animationId values: /action/eff<id>
for i in SKILL_EFFECTS:
    IMAGES['/action/eff%d.png' % i] = (32, 32, (255, 255, 160, 160))

BATTLE = dict(actions=16, ticks=4, trigger=(2, 3, 4, 5, 6, 7, 14, 15), anchor='bl')
ANIMS = {                                       # path: a2 bytes
    '/action/face.a2': simple(16, 16, anchor='bc'),
    '/action/eff_qun.a2': simple(32, 32, actions=10, ticks=5, anchor='c'),  # Unit 0-5, panel 6-9
    '/action/eff17.a2': simple(32, 32, ticks=20, anchor='c'),
    '/action/shenqi.a2': simple(32, 32, actions=2, ticks=10, anchor='c'),   # itemPanel scene 0/1
    # machine (image 0) with its three balls (images 1-3); 0 idle, 1 roll, 2 result. drawBet
    # anchors it at (-1, 60): laid out rightwards and down from there, the machine is centred.
    '/pic/laohuji.a2': a2_bytes(160, 120, [[(0, 0, 0, 160, 120, 41, 0)],
                                           [(0, 0, 0, 160, 120, 41, 0)] +
                                           [(k, 0, 0, 24, 24, 37 + 36 * k, 48) for k in (1, 2, 3)]],
                                [[(0, 1, 0)], [(0, 3, 0), (1, 3, 0)] * 5, [(1, 20, 0)]]),
}
for n in SPRITES:                               # map sprites: stand 0-3, walk 4-7
    ANIMS['/action/%s.a2' % n] = simple(24, 32, actions=8, ticks=2)
for n in ['hero_b', 'mate_b', 'mon_b', 'boss_b']:                # the cast (14, 15) fires on tick 1
    ANIMS['/action/%s.a2' % n] = a2_bytes(40, 48, [[(0, 0, 0, 40, 48, 0, -48)]], [
        [(0, 1, 0), (0, 3, 1)] if a in (14, 15) else [(0, 4, 1 if a in BATTLE['trigger'] else 0)]
        for a in range(16)])
for i in SKILL_EFFECTS:
    ANIMS['/action/eff%d.a2' % i] = simple(32, 32, ticks=8, anchor='c')

# /res.pak entries (read through AssetLoader)
PAK = {'/fanhui.png': (24, 16, CLEAR), '/bj1.png': (16, 28, CLEAR), '/bj3.png': (16, 28, CLEAR),
       '/jineng.png': (9 * 16, 16, CLEAR), '/huangzi.png': (10 * 6, 8, CLEAR),
       '/xiegang.png': (6, 8, CLEAR), '/d_4.png': (3 * 24, 24, CLEAR), '/danyao.png': (12 * 16, 16, CLEAR)}
for i in range(3):
    PAK['/zhead%d.png' % i] = (40, 40, CLEAR)
PORTRAITS = {1: (220, 160, 60, 255), 2: (160, 100, 200, 255)}   # head_<id>: eyes open, y = blink

SONGS = ['sound1', 'fengmian', 'qitayewai', 'cun']


def png(w, h, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    # One track holding only end-of-track, 4 beats (384 ticks at 96 per beat) after the start,
    # so a looping player does not restart in a tight loop.
    track = b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def write(name, data):
    path = os.path.join(RES, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


for name, (w, h, colour) in IMAGES.items():
    write(name, png(w, h, colour))
for song in SONGS:
    write('/mid/%s.mid' % song, midi())
for name, data in ANIMS.items():
    write(name, data)
pak = dict((n, png(w, h, c)) for n, (w, h, c) in PAK.items())
for i, c in PORTRAITS.items():                  # portraits extend left and up from x=240 (br)
    pak['/head_%d.png' % i] = png(80, 96, c)
    pak['/head_%dy.png' % i] = png(80, 96, tuple(v // 2 for v in c[:3]) + (255,))
    pak['/head_%d.a2' % i] = a2_bytes(80, 96, [[(0, 0, 0, 80, 96, -80, -96)], [(1, 0, 0, 80, 96, -80, -96)]],
                                      [[(0, 1, 0), (1, 3, 0), (0, 1, 0)]])
write_pak(os.path.join(RES, 'res.pak'), pak)
