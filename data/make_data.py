#!/usr/bin/env python3
"""Writes the game data into src/main/resources from the readable sources beside this file.

Run from anywhere: python3 data/make_data.py. Standard library only. The output is committed;
the build does not run this.
  text/EN.txt   -> 0/<LANG>/<section> and 0/<LANG>/1_<part> (ISO-8859-1, line n = id n)
  sprites.json  -> packs 2, 7, 8, 9, 10, 11, 12, 13, 17
  scripts.json  -> packs 3, 5        quiz.json -> pack 4
  misc.json     -> packs 1, 6, 14, 15, 16, OSData, lock.png
Pack: int count, int offset[count + 1] from the end of the header, entries; all little-endian.
"""
import json
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# Operand layout of each script opcode (b = u8, h = s16, i = s32, little-endian), data.md 1.3.2.
OPERANDS = {71: '', 72: 'bbb', 73: 'bbbbb', 74: 'b', 75: 'hh', 76: 'b', 77: 'b', 78: '', 79: 'b', 80: 'bb',
            81: 'b', 82: 'b', 83: 'bbb', 84: 'bb', 85: 'b', 86: 'b', 87: 'b', 88: '', 89: '', 90: '', 91: '',
            92: 'b', 93: 'b', 94: 'h', 95: 'h', 96: '', 97: 'b', 98: '', 99: 'h', 100: 'h', 101: 'b',
            102: 'bbb', 103: 'bbb', 104: 'bb', 105: 'bb', 106: 'hbb', 107: 'hb', 108: '', 109: 'bbi',
            110: 'bi', 111: 'bi', 112: 'hh', 113: 'i', 114: '', 116: 'bh', 117: '', 118: 'b', 119: 'b',
            120: '', 121: '', 122: '', 123: 'b'}

# Format 0, one track, 96 ticks per beat; the track holds only its end.
SILENT_MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pack(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('<%di' % (len(offsets) + 1), len(entries), *offsets) + b''.join(entries)


def pack_object(kind, values):
    """readPackObject entry: tag, then int n and values (tables: int rows, then each row)."""
    tags = {'byte[]': (1, 'b'), 'short[]': (2, 'h'), 'int[]': (3, 'i'),
            'byte[][]': (4, 'b'), 'short[][]': (5, 'h'), 'int[][]': (6, 'i')}
    tag, fmt = tags[kind]

    def array(v):
        return struct.pack('<i', -1) if v is None else struct.pack('<i%d%s' % (len(v), fmt), len(v), *v)
    if tag <= 3:
        return bytes([tag]) + array(values)
    return bytes([tag]) + struct.pack('<i', len(values)) + b''.join(array(v) for v in values)


def sprite(s):
    """Animation data (animation.md 1.4) for a placeholder sprite, palette record or object."""
    if s is None:
        return b''
    if 'palette' in s:
        return bytes([len(s['palette'])]) + b''.join(bytes(c) for c in s['palette'])
    if 'object' in s:
        return pack_object(s['object'], s['values'])
    modules = [tuple(m) for m in s.get('modules', [])]
    frames = []
    for f in s['frames']:
        if isinstance(f, dict):
            frames.append(f['pieces'])
            continue
        w, h, count = f
        if (w, h) not in modules:
            modules.append((w, h))
        frames += [[[modules.index((w, h)), 0, 0]]] * count
    anims = s.get('anims', [[[0, 1]]])
    palettes = s.get('palettes', 1)
    flags = 1 if 'font' in s else 0
    out = bytes([flags]) + struct.pack('<H', len(modules)) + b''.join(bytes(m) for m in modules)
    out += struct.pack('<H', len(frames))
    for f in frames:
        out += bytes([len(f)]) + b''.join(struct.pack('<Bbbb', *(list(pc) + [0])[:4]) for pc in f)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += bytes([len(a)]) + b''.join(struct.pack('<BBbb', fr, d, 0, 0) for fr, d in a)
    out += bytes([palettes]) + (b'\x01' + bytes(s.get('colour', [255, 255, 255]))) * palettes
    if flags:
        out += struct.pack('<BBb', *s['font'])
    return out


def script_table(scripts, shared):
    """A /3 or /5 entry: s8 count; per script u16 id, s8 blocks, 2 spare bytes; per block u8 type,
    s8 flags, u16 line count; per line u16 stepTime, s8 op count, ops with their operands."""
    out = struct.pack('<b', len(scripts))
    for sc in scripts:
        out += struct.pack('<Hbxx', sc['id'], len(sc['blocks']))
        for b in sc['blocks']:
            lines = shared[b['lines']]
            out += struct.pack('<BbH', b['type'], b['flags'], len(lines))
            for time, ops in lines:
                out += struct.pack('<Hb', time, len(ops))
                for op in ops:
                    out += struct.pack('<B' + OPERANDS[op[0]], *op)
    return out


def quiz_record(title, question, category, answer, options):
    """One single-choice /4 record (big-endian): [u8 len] title, question, header, category,
    answers, random placement, no seats, no table, empty board."""
    body = struct.pack('>HBHB', title, 0, question, 0)
    body += bytes([options << 2, category, answer << 4, 0xFF, 0xFF, 0xFF, 0xFF])
    body += bytes(2) + bytes(8)            # dealer/hint seats, action lists; pot, blinds
    body += bytes(1) + bytes(5) + bytes(1)  # display flags, five hidden board cards, no reveal
    body += bytes(3) + bytes(3)            # nine empty seats; display bits, no setup or after ops
    return bytes([len(body)]) + body


def png(w, h, rgba):
    """A blank PNG: black RGB, or transparent RGBA."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\x00' + bytes((4 if rgba else 3) * w)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if rgba else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def picfont(cell, width):
    """PicFont data (big-endian): cell size, glyph count, chars, blank 16- or 32-bit rows (by cell size), widths."""
    chars = range(32, 127)
    out = struct.pack('>II', cell, len(chars)) + b''.join(struct.pack('>H', c) for c in chars)
    return out + bytes((2 if cell <= 16 else 4) * cell * len(chars)) + bytes([width // 2 if c == 32 else width for c in chars])


def osdata(o):
    """UiScreen's /OSData: u16 count, u32 offsets from the file start, each resource one skipped
    byte then its data; resources 9-13 are the string tables of languages 0-4."""
    strings = struct.pack('<H', len(o['strings']))
    for s in o['strings']:
        b = s.encode('utf-8')
        strings += struct.pack('<H', len(b)) + b
    res = []
    for r in range(14):
        if str(r) in o['images']:
            res.append(png(*o['images'][str(r)], False))
        elif str(r) in o['fonts']:
            res.append(picfont(*o['fonts'][str(r)]))
        elif r >= 9:
            res.append(strings)
        else:
            res.append(b'')
    count = len(res) + 1
    offsets = [2 + 4 * count]
    for r in res:
        offsets.append(offsets[-1] + 1 + len(r))
    return struct.pack('<H%dI' % count, count, *offsets) + b''.join(b'\x00' + r for r in res)


def texts(langs):
    """text/EN.txt -> one file per section and part per language; line n is id n."""
    files, cur = {}, None
    with open(os.path.join(HERE, 'text', 'EN.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.startswith('#') or not line.strip():
                continue
            if line.startswith('['):
                cur = files.setdefault(line.strip('[]'), {})
                continue
            num, _, text = line.partition(' ')
            cur[int(num)] = text
    for lang, (name, heading) in langs.items():
        for sect, ids in files.items():
            if sect == '2':
                ids = dict(ids); ids[251], ids[252] = name, heading
            lines = [ids.get(i, '') for i in range(max(ids) + 1)]
            write('0/%s/%s' % (lang, sect), ('\n'.join(lines) + '\n').encode('iso-8859-1'))


def main():
    misc = load('misc.json')
    for name, entries in load('sprites.json').items():
        if not name.startswith('_'):
            write(name, pack([sprite(s) for s in entries]))
    scripts = load('scripts.json')
    for name in ('3', '5'):
        write(name, pack([script_table(t, scripts) for t in scripts[name]]))
    records = [None] * 75
    for st in load('quiz.json')['stages']:
        first, last = st['entries']
        for k in range(last - first + 1):
            records[first + k] = quiz_record(*st['questions'][k % len(st['questions'])])
    write('4', pack(records))
    write('1', pack([struct.pack('<ii', *misc['actor_header'])]))
    write('6', pack([SILENT_MIDI] * misc['sounds']))
    # One cell per table: the table art, itemSprites kind 5, which the HUD draws on every table.
    write('14', pack([bytes([9]) + struct.pack('<9h', 0, 120, 0, 5, -1, 0, 0, 0, 0)] * misc['stage_cells']))
    write('15', pack([pack_object('int[][]', []), pack_object('byte[][]', []), pack_object('byte[]', [])]
                     + [pack_object('int[]', [])] + [pack_object('byte[]', [])] * 6))
    write('16', pack([pack_object('byte[]', [])] * misc['maps']))
    write('OSData', osdata(misc['osdata']))
    write('lock.png', png(*misc['lock_png'], True))
    texts(misc['languages'])


if __name__ == '__main__':
    main()
