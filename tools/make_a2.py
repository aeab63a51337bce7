#!/usr/bin/env python3
"""Write a placeholder .a2 animation in the layout documented in Animation.java.

Simple:  make_a2.py OUT.a2 W H [--actions N] [--ticks T] [--trigger 2,3,4] [--anchor tl|bl|bc|br|c]
  One frame showing image 0 (region 0,0,W,H, placed by --anchor); every action shows it for
  T ticks; the first tick of each --trigger action is its hit/cast tick.
  Battle sprite: --actions 16 --ticks 4 --trigger 2,3,4,5,6,7,14,15 --anchor bl
Full:    --frame 'img,sx,sy,w,h,dx,dy[;img,...]'    (repeat: one per frame, parts split by ';')
         --action 'frame:ticks[:flags][,frame:ticks...]' (repeat: one per action; flags 1 = trigger)
"""
import argparse
import struct

ANCHORS = {'tl': (0, 0), 'bl': (0, -1), 'bc': (-0.5, -1), 'br': (-1, -1), 'c': (-0.5, -0.5)}


def a2_bytes(w, h, frames, actions):
    """frames: [[(img, sx, sy, w, h, dx, dy), ...], ...]; actions: [[(frame, ticks, flags), ...], ...]"""
    out = struct.pack('>hhh', w, h, len(frames))
    for parts in frames:
        out += struct.pack('>b', len(parts))
        for p in parts:
            out += struct.pack('>bhhhhhh', *p)
    out += struct.pack('>h', len(actions))
    for steps in actions:
        out += struct.pack('>h', len(steps))
        for f, t, fl in steps:
            out += struct.pack('>hBb', f, t, fl)
    return out


def simple(w, h, actions=1, ticks=1, trigger=(), anchor='tl'):
    ax, ay = ANCHORS[anchor]
    frames = [[(0, 0, 0, w, h, int(ax * w), int(ay * h))]]
    return a2_bytes(w, h, frames, [[(0, ticks, 1 if a in trigger else 0)] for a in range(actions)])


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('out')
    ap.add_argument('w', type=int)
    ap.add_argument('h', type=int)
    ap.add_argument('--actions', type=int, default=1)
    ap.add_argument('--ticks', type=int, default=1)
    ap.add_argument('--trigger', default='')
    ap.add_argument('--anchor', default='tl', choices=sorted(ANCHORS))
    ap.add_argument('--frame', action='append', default=[])
    ap.add_argument('--action', action='append', default=[])
    a = ap.parse_args()
    trig = [int(x) for x in a.trigger.split(',') if x]
    if a.frame or a.action:
        frames = [[tuple(int(v) for v in p.split(',')) for p in f.split(';')] for f in a.frame]
        acts = [[tuple((list(map(int, s.split(':'))) + [0])[:3]) for s in x.split(',')] for x in a.action]
        data = a2_bytes(a.w, a.h, frames, acts)
    else:
        data = simple(a.w, a.h, a.actions, a.ticks, trig, a.anchor)
    with open(a.out, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
