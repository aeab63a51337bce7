#!/usr/bin/env python3
"""Write a resource pack in the layout of AssetLoader.java's class comment:
int count, count x (UTF name, int offset, int length), then the entries' bytes.

Usage: make_pak.py OUT.pak NAME=FILE ...   (e.g. /fanhui.png=build/fanhui.png)
From Python: write(out_path, {name: bytes, ...})"""
import struct
import sys


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def write(out, entries):
    names = sorted(entries)
    offset = 4 + sum(len(utf(n)) + 8 for n in names)
    table, body = struct.pack('>i', len(names)), b''
    for n in names:
        table += utf(n) + struct.pack('>ii', offset + len(body), len(entries[n]))
        body += entries[n]
    with open(out, 'wb') as f:
        f.write(table + body)


if __name__ == '__main__':
    write(sys.argv[1], dict((a.split('=', 1)[0], open(a.split('=', 1)[1], 'rb').read())
                            for a in sys.argv[2:]))
