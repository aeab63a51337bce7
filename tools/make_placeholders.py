#!/usr/bin/env python3
"""Write blank placeholder resources for the start-up and title path into src/main/resources/:
transparent (or plain dark) PNGs at the sizes the drawing code cuts them by, empty MIDI songs
and the face emote animation. Run from anywhere: python3 tools/make_placeholders.py"""
import os
import struct
import zlib

from make_a2 import simple

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
DARK = (32, 16, 8, 255)
CLEAR = (0, 0, 0, 0)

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

SONGS = ['sound1', 'fengmian']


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
write('/action/face.a2', simple(16, 16, anchor='bc'))
