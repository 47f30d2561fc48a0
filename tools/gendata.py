#!/usr/bin/env python3
"""Writes the placeholder game data under src/main/resources/ (run from anywhere).

Everything here is made-up placeholder data: texts are "T<id>" / "t<id>", art is solid
colour blocks, sounds are silent MIDI files, tables and saves are simple invented numbers.
Made:
  /l, /t<lang>_<bank>     language list and text banks (ids 0..1200; bank 2: 344, bank 13: 1098..1129)
  /32768.mid .. /32789.mid silent standard MIDI files
  /c0../c7    pack "c"  (28 entries): sheet pairs (layout entry, pixel entry), see SHEETS_C
  /ch0../ch14 pack "ch" (48 entries): 12 classes x 2 character sheets
  /mg0../mg37 pack "mg" (80 entries): 40 spell-effect sheets
  /cp0../cp4  pack "cp" (30 entries): game tables in GameScreen.loadGameData's layout
  /ss0../ss9  pack "ss" (49 entries): special saves in GameCanvas.saveSlot's layout
Each generator below says in its docstring which entries, cells, rows and saves it makes.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
EVENT_FLAGS = 128  # the length of GameState2.eventFlags, which saves write in full


def u8(*v): return bytes(x & 255 for x in v)
def le16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def le32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)
def be16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def be32(*v): return b''.join(struct.pack('>I', x & 0xFFFFFFFF) for x in v)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def write_pack(name, offsets, entries):
    """File k holds entries offsets[k]..offsets[k+1]-1: u32 LE lengths, then the bytes."""
    assert len(entries) == offsets[-1]
    for k in range(len(offsets) - 1):
        part = entries[offsets[k]:offsets[k + 1]]
        write(name + str(k), le32(*[len(e) for e in part]) + b''.join(part))


# ---- sprite sheets: SpriteSheet.load layout (flags 0) + Sprite.read raw image (type 32) ----
def sheet(cells, frames, palettes):
    """cells: (w, h, anchorX, anchorY, colourIndex); frames: [[(cell, ticks), ...], ...];
    palettes: list of colour lists (ARGB). One texture per distinct (w, h, colour), one piece per cell."""
    tex, cell_tex = [], []
    for w, h, ax, ay, c in cells:
        if (w, h, c) not in tex:
            tex.append((w, h, c))
        cell_tex.append(tex.index((w, h, c)))
    pos, x, y, rowh = [], 0, 0, 0          # pack textures in rows, x and y < 256
    for w, h, c in tex:
        if x + w > 255:
            x, y, rowh = 0, y + rowh, 0
        pos.append((x, y))
        x, rowh = x + w, max(rowh, h)
    iw, ih = max(px + t[0] for (px, _), t in zip(pos, tex)), max(py + t[1] for (_, py), t in zip(pos, tex))
    assert iw < 256 and ih < 256 and all(t[0] < 128 and t[1] < 128 for t in tex)
    pix = bytearray(iw * ih)
    for (px, py), (w, h, c) in zip(pos, tex):
        for r in range(h):
            pix[(py + r) * iw + px:(py + r) * iw + px + w] = bytes([c]) * w
    steps = [s for f in frames for s in f]
    lay = le16(0) + u8(len(tex)) + u8(*[p[0] for p in pos]) + u8(*[p[1] for p in pos])
    lay += u8(*[t[0] for t in tex]) + u8(*[t[1] for t in tex])
    lay += u8(len(cells)) + u8(*[c[2] for c in cells]) + u8(*[c[3] for c in cells]) + u8(*[1] * len(cells))
    lay += le16(*cell_tex) + u8(*[0] * len(cells)) + u8(*[0] * len(cells))   # piece image, offset x, y
    lay += u8(len(frames)) + u8(*[len(f) for f in frames])
    lay += u8(*[s[0] for s in steps]) + u8(*[s[1] for s in steps]) + u8(0)  # trailing byte
    n = len(palettes[0])
    img = u8(0x20 | len(palettes), n) + b''.join(le32(*p) for p in palettes) + le16(iw, ih) + bytes(pix)
    return [lay, img]


def rgb(r, g, b): return 0xFF000000 | r << 16 | g << 8 | b
def shades(r, g, b): return [0, rgb(r, g, b), rgb(r // 2, g // 2, b // 2), rgb(255, 255, 255)]


def loop_frames(n, cell=0):  # n frames, each showing `cell` then cell again (2 steps, 8 ticks)
    return [[(cell, 4), (cell, 4)] for _ in range(n)]


def symbol_sheet(r, g, b):
    """48 cells: 0..12 icons 8x8, 13/14 spell kinds, 15/16 down/up arrows 6x5, 18/19 status
    marker, 20/21 key boxes 11x11, 30/31 dim arrows 6x5, the rest 8x8; 5 palettes, 4 frames."""
    cells = []
    for i in range(48):
        if i in (15, 16, 30, 31):
            cells.append((6, 5, 0, 0, 3 if i < 30 else 2))
        elif i in (20, 21):
            cells.append((11, 11, 0, 0, 2))
        else:
            cells.append((8, 8, 0, 0, 1 + i % 2))
    frames = [[(0, 4), (1, 4)] for _ in range(4)]
    return sheet(cells, frames, [shades(r, g, b)] + [shades(b, r, g)] * 4)


def cursor_sheet():
    """Cell 0: 9x7 cursor, 15/16 arrows 6x5, 18/19 status marker 8x8 (two colours), rest 6x5.
    Palettes 0..3 bright (lit marks), 4 grey (unlit)."""
    cells = [(9, 7, 0, 0, 1)] + [(8, 8, 0, 0, i - 16) if i in (18, 19) else (6, 5, 0, 0, 3 if i in (15, 16) else 1)
                                 for i in range(1, 48)]
    pals = [shades(255, 64, 64), shades(64, 128, 255), shades(64, 224, 64), shades(255, 224, 0), shades(96, 96, 96)]
    return sheet(cells, loop_frames(4), pals)


def portrait_sheet():
    """Cells 0..11: 16x16 class icon/portrait in class colour; cells 12..47 spare 8x8."""
    cells = [(16, 16, 0, 0, 1 + i) for i in range(12)] + [(8, 8, 0, 0, 1)] * 36
    pal = [0] + [rgb(*CLASS_RGB[i % 6]) if i < 6 else rgb(*(v // 2 + 64 for v in CLASS_RGB[i % 6])) for i in range(12)]
    return sheet(cells, loop_frames(4), [pal + [rgb(255, 255, 255)] * 3] * 5)


def logo_sheet():
    """Cell 0: 100x40 logo anchored at its top centre; cell 1: 40x12 anchored bottom-left."""
    cells = [(100, 40, 50, 0, 1), (40, 12, 0, 12, 2)] + [(8, 8, 0, 0, 3)] * 46
    return sheet(cells, loop_frames(4), [shades(200, 40, 40)] * 5)


def splash_sheet():
    """Loading-screen panel: frame 3 alternates cells 0 and 1 (12x12) at 1 tick each."""
    cells = [(12, 12, 0, 0, 1), (12, 12, 0, 0, 2)] + [(8, 8, 0, 0, 1)] * 46
    frames = [[(0, 1), (1, 1)] for _ in range(4)]
    return sheet(cells, frames, [shades(255, 160, 0)] * 5)


CLASS_RGB = [(220, 60, 60), (60, 180, 60), (230, 140, 40), (240, 240, 240), (60, 60, 220), (200, 60, 200)]


def member_sheet(job, alt):
    """Character sheet: cell 0 standing 16x24, 1 step 16x24, 2 kneeling 16x16, 3 lying 24x10,
    4 stone (grey) 16x24. 48 frames: 30 -> cell 0, 31 -> 2, 32 -> 3, 42 -> 4, 41 -> 0/1 walk,
    every other frame -> cell 0."""
    r, g, b = CLASS_RGB[job % 6]
    if job >= 6 or alt:
        r, g, b = (r + 255) // 2, (g + 255) // 2, (b + 255) // 2
    cells = [(16, 24, 0, 0, 1), (16, 24, 0, 0, 2), (16, 16, 0, 0, 1), (24, 10, 0, 0, 2), (16, 24, 0, 0, 3)]
    frames = [[({31: 2, 32: 3, 42: 4}.get(f, 0), 8)] for f in range(48)]
    frames[41] = [(0, 5), (1, 5)]
    return sheet(cells, frames, [[0, rgb(r, g, b), rgb(r // 2, g // 2, b // 2), rgb(128, 128, 128)]])


def effect_sheet(level):
    """Spell effect (loaded into preallocated slot 23: <=5 palettes, <=20 colours, <=5160 pixels,
    <=13 frames). Cells 0..2 = 16x16, 12x12, 8x8 blocks; 13 frames of 3 steps x 4 ticks (12 ticks).
    Palette 1 is the alternative colour (paletteOverride 1)."""
    cells = [(16, 16, 0, 0, 1), (12, 12, 2, 2, 2), (8, 8, 4, 4, 3)]
    frames = [[((f + k) % 3, 4) for k in range(3)] for f in range(13)]
    c = (level * 53) % 200
    return sheet(cells, frames, [shades(255, c, 255 - c), shades(c, 255, 255 - c)])


# ---- texts, languages, sounds ----
def gen_texts():
    write('l', u8(2) + u8(2) + b'L0' + u8(2) + b'L1')
    for lang, prefix in ((0, 'T'), (1, 't')):
        banks = {0: [], 2: [], 13: []}
        for i in range(1201):
            s = prefix + str(i) + {1128: ' {7} {8}', 1129: ' {7} {8}'}.get(i, '')
            banks[2 if i == 344 else 13 if 1098 <= i <= 1129 else 0].append((i, s.encode('latin-1')))
        for b, texts in banks.items():
            write('t%d_%d' % (lang, b), le16(len(texts)) + b''.join(le16(i, len(s)) + s for i, s in texts))
    # Eight silent seconds: the track ends 1536 ticks (16 beats at 96 ticks a beat, 120 bpm) in.
    midi = b'MThd' + be32(6) + be16(0, 1, 96) + b'MTrk' + be32(5) + u8(0x8C, 0x00, 0xFF, 0x2F, 0)
    for code in range(32768, 32790):
        write('%d.mid' % code, midi)


# ---- game tables (pack "cp") ----
WEAPON_GROUP_MASK = [0b100011, 0b110011, 0b111000, 0b001001, 0b000100]  # bit c = class c may use


def weapon_row(w):   # w = weapon id = item id - 7; {u16 col0, col1, mask, attack, accuracy}
    if w == 0:
        return (0, 0, 0, 0, 0)
    g, rank = (w - 1) // 8, (w - 1) % 8
    return (10 * w, g, WEAPON_GROUP_MASK[g], 3 + 2 * rank + g, 5 + 2 * rank)


def armor_row(a):    # a = piece id = item id - 48; {mask, defense, u16 weight, c3, flags, c5, c6, c7}
    if a == 0:
        return (0, 0, 0, 0, 0, 0, 0, 0)
    if a <= 16:      # body: odd rows heavy (classes 0, 5), even rows light (all)
        heavy, rank = a % 2, (a - 1) // 2
        return (0b100001 if heavy else 63, 4 + 2 * rank if heavy else 1 + rank, 3 if heavy else 0, 0, 0, 0, 0, 0)
    if a <= 25:      # head
        return (0b100001 if a == 25 else 63, 1 + a - 17, 1 if a == 25 else 0, 0, 0, 0, 0, 0)
    if a <= 32:      # hands
        return (63, 1 + (a - 26) // 2, 0, 0, 0, 0, 0, 0)
    return (63, (a - 33) // 2, 0, 0, 1 << ((a - 33) % 8), 0, 0, 0)  # accessory


def item_icon(i):
    if 1 <= i <= 6: return 0
    if 8 <= i <= 47: return 1 + (i - 8) // 8
    if 49 <= i <= 64: return 6
    if 65 <= i <= 73: return 7
    if 74 <= i <= 80: return 8
    if 81 <= i <= 88: return 9
    if 89 <= i <= 105: return 10
    return 255


def spell_row(i):
    """Columns: 0 kind (2 = battle only), 1 target (16 one, 8 all), 2 amount or status mask,
    3 unused, 4 type (0 none, 7 heal, 8 cure status, 15 full heal), 5 effect sheet (mg level),
    6 effect frame, 7..10 unused (10 = cost-like placeholder)."""
    kind, tgt, amt, typ = 2, 16, 0, 0
    if 1 <= i <= 32 and (i - 1) % 4 < 3:          # white: id = 1 + 4*level + column
        lv, col = (i - 1) // 4, (i - 1) % 4
        kind = 0
        if i in (18, 29): tgt, amt, typ = 16, 1, 8            # raise (hp 1 / full)
        elif i == 22: typ = 0                                   # field skill (needs mapId != 0)
        elif i == 31: typ = 15                                  # full heal + clear status
        elif col == 0: amt, typ = 10 * (lv + 1), 7
        elif col == 1: tgt, amt, typ = 8, 8 * (lv + 1), 7
        else: amt, typ = (4 if lv % 2 == 0 else 2), 8
        if i == 21: tgt = 8
    elif i in (33, 51):                               # black: 33 usable (no effect), 51 field skill
        kind = 0
    elif i == 91: kind, amt, typ = 0, 30, 7
    elif i == 92: kind, amt, typ = 0, 4, 8
    elif i == 93: kind, typ = 0, 15
    return (kind, tgt, amt, 0, typ, i % 40, i % 13, 0, 0, 0, i)


def block(count, rows):
    return le16(count) + b''.join(rows)


def gen_tables():
    b = [block(0, [])] * 30
    b[0] = block(106, [le16(10 * i) + u8(0, item_icon(i)) for i in range(106)])
    sp = [spell_row(i) for i in range(96)]
    b[1] = block(96, [le16(s[10]) + u8(s[0], s[1], s[4], s[2], s[8], s[5], s[6], s[7], s[3]) + le16(s[9]) for s in sp])
    b[2] = block(41, [le16(r[0]) + u8(*r[1:]) for r in map(weapon_row, range(41))])
    b[3] = block(41, [u8(r[0], r[1]) + le16(r[2]) + u8(*r[3:]) for r in map(armor_row, range(41))])
    for k, blk in enumerate((7, 8, 6, 10, 9, 11)):    # statTable 0..5: 4 rows of 5 bytes
        b[blk] = block(4, [u8(1 + j, 8 + j + k, 49 + j, 0, 0) for j in range(4)])
    b[12] = block(4, [u8(*range(j, j + 15)) for j in range(4)])
    b[13] = block(4, [u8(*range(j, j + 8)) for j in range(4)])
    b[14] = block(4, [le16(j, 10 * j) for j in range(4)])
    b[5] = block(50, [le32(100 * (lv + 1) ** 2) for lv in range(50)])            # expTable
    b[17] = block(25, [u8(51 * (a % 5), 51 * (a // 5), 51 * (a % 5) + 50, 51 * (a // 5) + 50) for a in range(25)])
    b[24] = block(8, [u8(j, (0, 0, -5, 7, 0, -12, 3, 0)[j]) for j in range(8)])    # eventRows
    b[25] = b''.join(u8(*CLASS_STATS[j % 6]) for j in range(12))                    # raw jobStats
    write_pack('cp', [0, 4, 12, 15, 28, 30], b)


# maxHp, strength, agility, stamina, intellect, spirit, attack, speed, magic, maxPoints[0]
CLASS_STATS = [(40, 20, 5, 15, 1, 5, 10, 50, 5, 0), (32, 10, 15, 10, 5, 8, 12, 56, 5, 0),
               (38, 16, 8, 18, 2, 6, 11, 52, 8, 0), (28, 6, 6, 8, 10, 16, 8, 50, 16, 2),
               (26, 4, 8, 6, 18, 8, 8, 51, 18, 2), (34, 12, 10, 10, 12, 12, 10, 53, 12, 2)]
BEST_GROUP = [0, 1, 4, 3, 2, 0]     # weapon group each class can use


# ---- special saves (pack "ss"), GameCanvas.saveSlot byte layout (big-endian ints/shorts) ----
def member(n, i, job):
    lv = 5 + (n * 3 + i * 2) % 30
    st = CLASS_STATS[job]
    mhp = st[0] + 12 * lv
    hp = mhp if i == 0 else mhp * (3 + (n + i) % 6) // 10
    status = 0
    if i == 3 and n % 4 == 1: status = 4                  # poisoned
    if i == 2 and n % 4 == 2: status, hp = 1, 0           # knocked out
    if i == 1 and n % 4 == 3: status = 2                  # stone
    name = b'%c%d' % (65 + i, n)
    d = be32(-1) + be16(job) + u8(status, lv) + be32(100 * lv * lv - 50) + be16(mhp, hp) + u8(len(name)) + name
    for L in range(8):
        sk = [0, 0, 0]
        if job == 3: sk = [1 + 4 * L + c for c in range(3)]
        if job == 4: sk = [33 + 4 * L + c for c in range(3)]
        if job == 5: sk = [1 + 4 * L, 33 + 4 * L + 2, 1 + 4 * L + 2]
        mp = 9 - L if job >= 3 else 0
        pts = 0 if (L == 7 and n % 2) else max(0, mp - (n + L) % 3)
        d += u8(mp, pts, *sk)
    g = BEST_GROUP[job]
    d += u8(*(min(127, v + lv // 2) for v in st[1:6])) + be16(st[6] + lv, st[7] + lv // 4, st[8] + lv)
    # weapon, head, hands, body, accessory (piece ids)
    d += u8(1 + g * 8 + n % 2, 17 + n % 3, 26 if n % 3 else 0, 2 if job not in (0, 5) else 1, 0 if i % 2 else 33)
    return d


def save(n):
    jobs = [(n + o) % 6 for o in (0, 1, 3, 4)]
    d = b''.join(member(n, i, j) for i, j in enumerate(jobs))
    items = [(1, 3 + n % 5), (2, 2), (3, 1 + n % 3), (4, 1), (5, 1), (6, 1)]
    items += [(7 + 1 + BEST_GROUP[j] * 8 + 4 + n % 4, 1) for j in jobs]          # better weapons
    items += [(48 + 4 + 2 * (n % 4), 1), (48 + 3, 1), (48 + 19, 1), (48 + 28, 2), (48 + 34 + n % 6, 1)]
    seen = {}
    for i, c in items:
        seen[i] = min(99, seen.get(i, 0) + c)
    items = list(seen.items()) + [(0, 0)] * (64 - len(seen))
    d += b''.join(u8(i, c) for i, c in items)
    keys = list(dict.fromkeys([89 + n % 17, 100, 104, 90 + (n + 5) % 9]))
    d += u8(*(keys + [0] * (20 - len(keys))))
    event = 2 if n % 7 == 3 else 3 if n % 7 == 5 else 0
    pos = (218, 230) if n == 0 else ((n * 37) % 250, (n * 53) % 250)
    d += u8(0) + be32(1000 * (n + 1) + 37) + be32(600 * n + 125) + be32(100 * n + 7) + u8(event)
    d += u8(pos[0], pos[1], 0, pos[0], pos[1], pos[0], pos[1], 0, pos[0], pos[1], 0, 0)
    d += u8(*[0] * 64)                                                # flags
    d += u8(*[1 if 45 <= k < 45 + n % 5 else 0 for k in range(EVENT_FLAGS)])
    d += u8(0, 0) + be16(*[0] * 36) + u8(0)                           # chapter, scene, vars, saveMode
    return d


def main():
    os.makedirs(OUT, exist_ok=True)
    gen_texts()
    c = []
    for pair in range(14):
        c += {0: symbol_sheet(0, 200, 200), 1: cursor_sheet(), 2: splash_sheet(), 6: logo_sheet(),
              8: portrait_sheet()}.get(pair) or symbol_sheet(40 + 15 * pair, 200 - 10 * pair, 120)
    write_pack('c', [0, 4, 8, 12, 16, 20, 24, 26, 28], c)
    write_pack('ch', [0, 5, 9, 13, 16, 19, 21, 24, 27, 31, 35, 37, 40, 44, 47, 48],
               [e for j in range(12) for alt in (0, 1) for e in member_sheet(j, alt)])
    write_pack('mg', [0, 2, 3, 8, 17, 18, 21, 24, 25, 27, 28, 29, 31, 33, 34, 35, 36, 37, 38, 39, 42, 43,
                      44, 45, 47, 50, 52, 55, 56, 57, 58, 61, 63, 67, 71, 74, 77, 79, 80],
               [e for lv in range(40) for e in effect_sheet(lv)])
    gen_tables()
    write_pack('ss', list(range(0, 46, 5)) + [49], [save(n) for n in range(49)])


if __name__ == '__main__':
    main()
