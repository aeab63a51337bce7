#!/usr/bin/env python3
"""Write the demo map /map/village (text format of GameMap.java): 30x30 tiles of 24 px, no
tileset (flat colours), border and a pond and a house blocked, a path of tiles on the lower layer.
Usage: make_map.py [OUT_DIR]   (default src/main/resources/map)"""
import os
import sys

W, H, TILE = 30, 30, 24
BLOCKED = [(3, 20, 6, 23), (23, 3, 26, 6)]      # pond, house: col0, row0, col1, row1 inclusive


def cell_blocked(c, r):
    return c in (0, W - 1) or r in (0, H - 1) or any(
        c0 <= c <= c1 and r0 <= r <= r1 for c0, r0, c1, r1 in BLOCKED)


lower = [''.join('1' if r == 12 or c == 14 else '.' for c in range(W)) for r in range(H)]
block = [''.join('#' if cell_blocked(c, r) else '.' for c in range(W)) for r in range(H)]
text = ['# demo village: NPCs along rows 4 and 9, the no-fly strip east of column 21',
        'size %d %d' % (W, H), 'tile %d %d' % (TILE, TILE), 'tileset -', 'lower'] + lower + ['block'] + block
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                         '..', 'src', 'main', 'resources', 'map')
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, 'village'), 'w') as f:
    f.write('\n'.join(text) + '\n')
