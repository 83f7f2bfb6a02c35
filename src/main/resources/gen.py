#!/usr/bin/env python3
"""Writes the game's data next to this script, in the formats the game's loaders read:
  d                 tile animations, unit / ground-object / actor types, scripts, header, levels, bosses
  sp                sprite table (240 rows of 15 shorts)
  i/<id>.png        blank placeholders: one flat-colour rectangle per frame cell, one colour per sprite
  s00-s02.png, mg/  loading logo, splashes, more-games icons (blank placeholders as well)
  snd/15.wav, snd/23.wav, snd/m8.mid   fire and explosion beeps, menu music loop
t0-t2.txt and mi are hand-written. Standard library only; run with python3."""
import os, struct, wave, zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def P(fmt, *v):
    return struct.pack('>' + fmt, *v)


def section(count, records):  # s len (counts everything after it), s count, records
    body = P('h', count) + b''.join(records)
    return P('h', len(body)) + body


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- 1. Tile animations: dir 1, flags 0, one sprite, frames (column, row)
def anim(sprite, ms, frames):
    return P('bhbbh', 1, ms, len(frames), 0, sprite) + b''.join(P('bb', c, r) for c, r in frames)


F3, F4 = [(0, 0)] * 3, [(0, 0)] * 4
UNIT_ANIMS = lambda s: [anim(s, 120, f) for f in (F3, F3, F3, F3, F4, F4, F4, F3)]  # tilt L/R, dash L/R, loop x3, ram
ANIMS = UNIT_ANIMS(6) + UNIT_ANIMS(7) + [anim(10, 60, [(0, r) for r in range(8)]),
                                        anim(21, 200, [(0, 0), (1, 0)]), anim(25, 100, [(0, 0), (1, 0)]),
                                        anim(6, 120, [(0, 0)]), anim(7, 120, [(0, 0)])]  # 19, 20: units A, B at rest

# ---- 2. Unit types: sprite, [19], kind, [3], speed, hp, contact, refire min/max,
#         ids (100, 102, 103, 104, 105, 107), shot [101], smoke [106], pattern (x, y, extra)
NO = (-1,) * 6
U = {0: (10, -1, 0, 0, 100, 10, 10, 1500, 2500, (-1, -1, -1, -1, 16, -1), 11, 12, []),
     1: (11, -1, 0, 1, 80, 20, 10, 1500, 2500, NO, 11, 12, [(-6, -4, 0), (6, -4, 0)]),
     2: (12, -1, 1, 2, 130, 30, 10, 1200, 2000, NO, 11, 12, [(0, 0, 0)]),
     15: (13, -1, 0, 1, 180, 5, 10, 800, 1200, NO, 11, 12, [(0, 0, 0)]),
     16: (14, -1, 0, 1, 0, 30, 10, 600, 900, NO, 0, 12, [(0, 0, 0)]),
     17: (6, 8, 0, 3, 160, 100, 20, 150, 0, (19, 0, 2, 4, -1, 7), 0, 12, [(0, -12, 31), (-8, -6, 30), (8, -6, 30)]),
     18: (7, 8, 0, 4, 180, 140, 25, 120, 0, (20, 8, 10, 12, -1, 15), 0, 12, [(0, -14, 31), (-12, -6, 30), (12, -6, 30)]),
     19: (15, -1, 2, 1, 0, 40, 10, 800, 1200, NO, 0, 12, [(0, 8, 0)])}


def unit(spr, under, kind, shots, speed, hp, contact, rmin, rmax, ids, shot, smoke, pattern):
    a100, a102, a103, a104, a105, a107 = [x & 255 for x in ids]
    return (P('hhbbbbbhhhhhbIHHb', spr, under, 0, kind, 0, shots, 0, speed, hp, contact, rmin, rmax, 0,
              a104 << 24 | a103 << 16 | a102 << 8 | a100, a107 << 8 | a105, (smoke & 255) << 8 | (shot & 255),
              len(pattern)) + b''.join(P('bbb', *p) for p in pattern))


UNITS = [unit(*U[k % 3]) for k in range(15)] + [unit(*U[k]) for k in range(15, 20)]

# ---- 3. Ground-object types: sprite, kind, anims [2] [3] [4], missile [6], behaviour, death,
#         [7] [8] [9], pause [10] [11], [12] [13], health, anims (anim, mode)
def gobj(spr, kind, a2, a3, a4, missile, beh, death, n7, n8, n9, p10, p11, n12, n13, hp, anims=()):
    return (P('hbbbbbbbbhhbbhhbb', spr, a2, a3, a4, missile, beh, death, n7, n8, p10, p11, n9, n12, n13, hp,
              kind, len(anims)) + b''.join(P('bb', *a) for a in anims))


OBJS = [gobj(23, 1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),         # 0 anchor
        gobj(20, 3, -1, -1, -1, -1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 20),        # 1 target
        gobj(21, 2, -1, -1, 17, 16, 1, 3, 2, 20, 60, 2000, 4000, 2, 600, 40, [(18, 1)]),  # 2 launcher
        gobj(22, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),         # 3 wreck
        gobj(24, 5, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50)]        # 4 shield generator

# ---- 4. Actor types: sprite c2, life c0, speed c1, copy delay c3, damage c4, frame ms c5, end c6
ACTORS = [(40, -2, 300, 0, 10, 100, -1), (41, -2, 320, 0, 14, 100, -1), (42, -2, 340, 0, 18, 100, -1),
          (113, -1, 0, 0, 0, 100, 0), (98, 600, 80, 0, 0, 100, 0), (99, 600, 60, 0, 0, 100, 0),
          (100, -1, 0, 0, 0, 120, 0), (101, -1, 0, 0, 0, 80, 0), (102, -1, 0, 0, 20, 100, 0),
          (103, 3000, 0, 0, 0, 100, 0), (114, -1, 0, 0, 30, 100, 0), (43, -2, 180, 0, 8, 100, -1),
          (56, -1, 0, 0, 0, 100, 0), (44, 4000, 150, 0, 15, 100, 8), (45, -2, 220, 300, 8, 100, -1),
          (46, -2, 160, 0, 8, 100, -1), (47, 800, 0, 0, 12, 100, 3), (116, 500, 0, 0, 25, 100, 4),
          (94, 500, 0, 0, 25, 100, 4), (110, 500, 0, 0, 25, 100, 4), (49, 6000, 0, 0, 0, 200, 6),
          (50, 6000, 0, 0, 0, 200, 7), (51, -2, 300, 0, 12, 100, -1), (52, -1, 0, 0, 15, 100, -1),
          (53, -2, 0, 0, 20, 100, -1), (76, 800, 250, 0, 10, 100, -1), (55, 0, 0, 0, 0, 150, 0),
          (115, -1, 0, 0, 0, 100, 0)]

# ---- 5. Scripts: operand formats per opcode as ScriptRunner reads them (T = 3-byte text id)
OPS = {1: '', 2: '', 3: '', 4: '', 5: 'bb', 6: 'h', 7: 'h', 8: 'b', 9: 'bhh', 10: 'b', 11: 'bb', 12: 'b',
       13: 'b', 14: 'b', 15: '', 16: 'bh', 17: 'bhbb', 18: 'bbbhb', 19: 'bb', 20: 'bbbb', 21: 'bhbb', 22: 'bh',
       32: 'hTb', 33: 'Tb', 34: '', 35: 'T', 36: 'bb', 37: '', 38: '', 39: 'b', 40: '', 41: 'Tbh', 42: 'Tbh',
       48: 'b', 49: 'bb', 50: 'bb', 51: 'h', 64: 'bh', 65: 'bh', 66: 'bb', 67: 'bhh', 68: 'bbh', 69: 'bbh',
       70: 'b', 71: 'b', 72: 'b', 73: 'bbb', 74: 'bbh', 75: 'bb', 76: 'bb', 77: 'bbbbh', 78: 'b', 80: 'bbh',
       81: 'bbh', 82: 'bhh', 83: 'b', 96: 'h', 97: 'b', 98: 'h', 99: 'b', 100: '', 112: 'bh', 113: ''}


def asm(src):
    code = b''
    for ins in src.split(';'):
        op, *args = [int(w) for w in ins.replace(',', ' ').split()]
        assert len(args) == len(OPS[op]), ins
        code += P('B', op) + b''.join(P('i', a)[1:] if f == 'T' else P(f, a) for f, a in zip(OPS[op], args))
    return code


SCRIPTS = [
    '1; 48 0; 2; 48 1; 96 200; 48 7; 18 0,0,0,180,45; 51 1000; 67 1,0,200; 49 0,1; 32 236,64,0; 32 238,65,1;'
    ' 36 0,1; 39 0; 99 0; 36 0,0; 34; 39 8; 99 8; 34',                                    # 0 L0 main
    '33 66,0; 18 1,5,10,90,45; 51 1500; 34',                                               # 1 L0 random ambush
    '40; 113; 32 238,67,1',                                                                # 2 win, L0 and L1
    '35 68',                                                                               # 3 lost
    '2; 48 1; 12 1; 11 1,0; 48 4; 32 238,69,1; 5 -1,0; 14 0; 112 16,0; 112 19,0; 78 2; 7 60; 48 5',  # 4 L1 main
    '33 70,0; 51 1500; 34',                                                                # 5 L1 ent 1 first seen
    '1; 48 0; 2; 48 1; 3; 48 2; 16 8,180; 5 1,0; 48 4; 32 238,71,1; 5 -1,0; 14 2; 4; 48 3',  # 6 L2 main
    '38; 8 4; 33 72,0; 51 1500; 8 0; 34; 37',                                              # 7 boss row 1
    '40; 32 236,73,0',                                                                     # 8 L2 win
    '2; 48 1; 35 74',                                                                      # 9 L3 main
    '2; 48 1; 35 75',                                                                      # 10 L4 main
    '2; 48 1',                                                                             # 11 next (after skip)
    '16 8,180; 2; 48 1']                                                                   # 12 next, boss level
codes = [asm(s) for s in SCRIPTS]
body = P('hb', 1, len(codes)) + b''.join(P('h', len(c)) + c for c in codes)
SCRIPT_SEC = P('hh', len(codes), len(body)) + body

# ---- 6. Header: levelConfig in file order, stage table, upgrade table
LC = [4000, 1000, 16, 17, 18, 19, 3, 7, 8, 9, 3, 3, 10, 4, 5, 6, 14, 13, 15, 0, 20, 3, 21, 26, 22, 23, 24, 4,
      25, 27, 9, -1, 3, 0xC800]
ORDER = [2, 23, 28, 3, 4, 30, 5, 6, 29, 7, 8, 9, 11, 10, 12, 32, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 24, 25,
         26, 27, 31]
STAGES = [(0, 108, 17, 100), (20, 109, 18, 120)]           # score threshold, name, unit type, max ammo
UPGRADES = [(100, 0, 20, 3, 0), (101, 0, 1, 2, 0), (102, 0, 20, 3, 0), (103, 0, 1, 2, 0), (104, 0, 15, 3, 1),
            (105, 0, 15, 3, 0), (106, 0, 10, 3, 1)]         # name, unused, % per level, max level, first row
body = (P('hhh', 0, LC[0], LC[1]) + b''.join(P('b', LC[k]) for k in ORDER) + P('i', LC[33])
        + P('b', len(STAGES)) + b''.join(P('hbhbh', s, 0, t, u, a) for s, t, u, a in STAGES)
        + P('b', len(UPGRADES)) + b''.join(P('bhbbbb', 0, *u) for u in UPGRADES))
HEADER = P('h', len(body)) + body

# ---- 7. Levels: 10x20 maps (boss levels 10x32); placements (type, column, row from top, dx, dy+2, chance, script+1, flags)
W, H = 10, 20
GROUND = lambda h: bytes(29 if x in (0, W - 1) else (x + y) % 8 for y in range(h) for x in range(W))
CLOUDS = b''.join(P('5b', -3, 2, 0, 1, -5) if y % 5 == 0 else P('b', -10) for y in range(H))
P1 = [(0, 5, 2, 0, 2, 100, 0, 1), (1, 3, 8, 0, 2, 100, 6, 1), (1, 6, 12, 0, 2, 100, 0, 1),
      (2, 4, 16, 0, 2, 100, 0, 1), (1, 7, 19, 0, 2, 50, 0, 1)]
# boss maps are 32 rows with an anchor every 8, so one is always above the view for the shield (Enemy.escortState)
P2 = [(0, 5, r, 0, 2, 100, 0, 1) for r in (2, 10, 18, 26)] + [(1, 3, 10, 0, 2, 100, 0, 1)]


def level(title, sub, kind, goal, steps, boss, scenes, chance, scroll, drop, waves=(), ranges=(), places=(),
          clouds=False, h=H):
    r = P('hhb', W, h, 2 if clouds else 1) + P('bb', 0, 0) + GROUND(h) + (P('bb', 1, 1) + CLOUDS if clouds else b'')
    r += P('h', len(places)) + b''.join(P('bbbbbbhb', *p) for p in places)
    r += P('bh', 0, title) + (P('bh', 0, sub) if sub is not None else P('b', -1))
    r += P('bhbb', kind, goal, steps, boss) + P('5h', *scenes) + P('bhhbb', chance, 4000, scroll, drop, 1)
    r += P('b', len(waves)) + b''.join(P('bbb', *w) for w in waves)
    return r + P('b', len(ranges)) + b''.join(P('hh', *g) for g in ranges)


NONE = (-1,) * 5
LEVELS = ([level(48, 49, 0, 10, 0, -1, (0, 2, 3, -1, 11), 30, 40, 30, [(0, 0, 3), (1, 0, 1), (2, 0, 0)], [(2, 2)],
                 clouds=True),
           level(50, 51, 5, 3, 3, -1, (4, 2, 3, -1, 11), 0, 40, 20, [(0, 0, 5)], places=P1),
           level(52, 53, 12, 1, 0, 0, (6, 8, 3, -1, 12), 0, 30, 0, places=P2, h=32),
           level(54, None, 11, 1, 0, -1, (9, -1, -1, -1, -1), 0, 20, 0)]
          + [level(55, None, 13, 1, 0, -1, (10, -1, -1, -1, -1), 0, 20, 0)] * 28
          + [level(56, None, 0, 1, 0, -1, NONE, 0, 40, 30), level(57, None, 12, 1, 0, 0, NONE, 0, 30, 20, places=P2, h=32)])
body = P('h', len(LEVELS)) + b''.join(P('h', len(r)) + r for r in LEVELS)
LEVEL_SEC = P('h', len(body)) + body

# ---- 8. Bosses: rows (threshold, volleys, cooldown min, max, 6 behaviour weights, 3 action weights,
#         contact, shield, script+1); parts (x, y, w, h, hp, 3 children, draw dx, dy, sprite, type);
#         mounts (x, y, actor type, mode, spread)
def boss(spr, speed, sight, rows, parts, mounts):
    r = P('bhhhbbbbhhb', 0, 0, spr, -1, -1, -1, -1, -1, speed, sight, len(rows))
    r += b''.join(P('bbhh', t, v, lo, hi) + P('12b', 0, *w, *a, c, s) + P('h', sc) for t, v, lo, hi, w, a, c, s, sc in rows)
    r += P('b', len(parts)) + b''.join(P('bbbbhbbbbbhbbb', *p, 0, 0) for p in parts)
    return r + P('b', len(mounts)) + b''.join(P('5b', *m) for m in mounts)


FORTRESS = boss(30, 60, 300,
                [(100, 2, 1200, 2000, (40, 0, 30, 0, 30, 0), (40, 30, 30), 1, 0, 0),
                 (50, 3, 900, 1500, (20, 20, 0, 20, 20, 20), (40, 30, 30), 1, 1, 8)],
                [(-12, -12, 24, 24, 60, 1, 2, -1, 0, 0, 31, 0), (-36, -8, 16, 16, 30, -1, -1, -1, -28, 0, 32, 6),
                 (20, -8, 16, 16, 30, -1, -1, -1, 28, 0, 32, 7)],
                [(0, 20, 11, -2, 10), (-28, 10, 14, 0, 0), (28, 10, 15, 0, 0)])
GUNSHIP = boss(33, 80, 250, [(100, 2, 1000, 1800, (50, 0, 0, 50, 0, 0), (0, 0, 0), 1, 0, 0)],
               [(-16, -12, 32, 24, 40, -1, -1, -1, 0, 0, 31, 0)], [(0, 16, 11, -2, 5)])
BOSSES = [FORTRESS] + [GUNSHIP] * 6

write('d', section(len(ANIMS), ANIMS) + section(len(UNITS), UNITS) + section(len(OBJS), OBJS)
      + section(len(ACTORS), [P('hhhhbhbb', *a, 0) for a in ACTORS]) + SCRIPT_SEC + HEADER + LEVEL_SEC
      + section(len(BOSSES), [P('h', len(b)) + b for b in BOSSES]))

# ---- Sprite table and placeholder images. Colours are 0xAARRGGBB (translucent ones give RGBA PNGs).
GREY, HUD, GROUND_C, GREEN, RED, YELLOW, ORANGE, FX = (0xFFA0A0A0, 0xFF808080, 0xFF8B5A2B, 0xFF30C030,
                                                       0xFFD03030, 0xFFFFE040, 0xFFFF8020, 0xFFFFB060)
CLOUD, SHADOW, CLEAR, OVERLAY = 0x80FFFFFF, 0x66000000, 0x00000000, 0x33FFFFFF
SPR = {}


def S(ids, w, h, cols=1, rows=1, anchor=3, a0=0, step=0, col=GREY):
    for i in ids:
        SPR[i] = (cols, rows, anchor, w, h, a0, step, col)


S([0], 32, 32, 8, 4, 36, col=GROUND_C); S([1], 32, 32, 4, 1, 36, col=CLOUD)
S([6], 32, 32, col=GREEN); S([7], 36, 36, col=GREEN); S([8], 32, 32, 1, 5, step=72, col=SHADOW)
for i, s in zip((10, 11, 12, 13), (24, 28, 28, 16)):
    S([i], s, s, 1, 8, step=45, col=RED)
S([14], 20, 20, col=GREEN); S([15], 24, 24, col=GREEN)
for i, s, c, col in zip(range(20, 26), (24, 32, 24, 8, 32, 12), (1, 2, 1, 1, 1, 2),
                        (GROUND_C, GROUND_C, GROUND_C, CLEAR, GROUND_C, ORANGE)):
    S([i], s, s, c, col=col)
S([30], 64, 48, a0=180, col=RED); S([33], 48, 40, a0=180, col=RED)
S([31], 24, 24, 2, a0=180, col=RED); S([32], 16, 16, 2, a0=180, col=RED)
for i, w, h, col in ((40, 4, 8, YELLOW), (41, 4, 10, YELLOW), (42, 6, 12, YELLOW), (43, 6, 6, ORANGE),
                     (44, 6, 12, ORANGE), (45, 6, 6, ORANGE), (46, 6, 6, ORANGE), (51, 4, 8, YELLOW)):
    S([i], w, h, col=col)
for i, s, c, col in ((47, 16, 3, ORANGE), (49, 16, 2, GREEN), (50, 16, 2, RED), (52, 16, 3, YELLOW),
                     (53, 10, 1, YELLOW), (55, 40, 2, OVERLAY), (56, 8, 3, GREY), (57, 16, 1, RED), (76, 6, 1, YELLOW),
                     (91, 32, 3, SHADOW), (121, 32, 1, SHADOW), (94, 12, 2, YELLOW), (110, 12, 2, YELLOW),
                     (116, 12, 2, YELLOW), (98, 6, 1, FX), (100, 8, 3, GREY), (101, 10, 3, FX), (102, 24, 4, FX),
                     (103, 24, 1, GROUND_C), (113, 32, 4, FX), (114, 48, 4, FX), (115, 40, 4, FX)):
    S([i], s, s, c, col=col)
S([99], 8, 4, col=FX); S([117], 32, 16, 2, col=YELLOW); S([120], 64, 64, anchor=20, col=OVERLAY)
for i, w, h, c, r, a in ((190, 80, 72, 1, 1, 36), (191, 100, 72, 1, 1, 40), (192, 16, 72, 1, 1, 36),
                         (193, 60, 48, 1, 1, 33), (195, 32, 7, 1, 1, 20), (196, 16, 16, 1, 1, 36), (197, 8, 8, 1, 1, 3),
                         (198, 56, 64, 1, 1, 36), (199, 56, 64, 1, 1, 40), (204, 16, 16, 1, 3, 33), (205, 32, 32, 3, 1, 3),
                         (207, 16, 16, 6, 1, 36), (208, 16, 16, 2, 1, 36), (209, 16, 16, 2, 1, 36), (210, 16, 16, 8, 1, 3),
                         (211, 16, 16, 6, 1, 20), (212, 12, 12, 2, 1, 3), (213, 16, 16, 1, 5, 33), (214, 40, 20, 2, 1, 36),
                         (215, 24, 24, 1, 1, 40), (223, 30, 14, 11, 1, 33), (225, 20, 16, 1, 1, 36),
                         (226, 20, 16, 1, 1, 36), (227, 30, 16, 1, 1, 40), (231, 100, 60, 1, 1, 20), (234, 6, 6, 2, 2, 20),
                         (237, 12, 6, 1, 1, 20), (239, 12, 6, 1, 1, 20)):
    S([i], w, h, c, r, a, col=HUD)
S([236], 48, 56, anchor=40, a0=0, col=0xFFE0B090); S([238], 48, 56, anchor=40, a0=1, col=0xFFB09070)

rows = [SPR.get(i, (1, 1, 3, 8, 8, 0, 0, GREY)) for i in range(240)]
write('sp', P('h', len(rows)) + b''.join(P('15h', 0, c, r, a, w, h, 0, 0, 8, a0, st, 0, 0, 0, 0)
                                         for c, r, a, w, h, a0, st, _ in rows))


def png(w, h, argb):
    alpha, rgb = argb >> 24 & 255, P('I', argb)[1:]
    pixel, ctype = (rgb, 2) if alpha == 255 else (rgb + bytes([alpha]), 6)
    chunk = lambda t, d: P('I', len(d)) + t + d + P('I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + pixel * w) * h, 9)) + chunk(b'IEND', b''))


for i, (c, r, a, w, h, a0, st, col) in enumerate(rows):   # no variant ranks are used, so no i/<id>_<r>.png
    write('i/%d.png' % i, png(max(1, c) * w, max(1, r) * h, col))
for name, w, h, col in (('s00.png', 120, 60, 0xFF203060), ('s01.png', 120, 60, 0xFF306020),
                        ('s02.png', 120, 60, 0xFF602030), ('mg/softkeyicons.png', 6 * 16, 16, HUD),
                        ('mg/game1.png', 32, 32, GREEN), ('mg/game2.png', 32, 32, RED)):
    write(name, png(w, h, col))


# ---- Sounds: square-wave beeps (8-bit, 8 kHz, mono) and a four-note format-0 MIDI loop
def beep(name, secs, hz):
    os.makedirs(os.path.join(OUT, 'snd'), exist_ok=True)
    with wave.open(os.path.join(OUT, name), 'wb') as f:
        f.setnchannels(1); f.setsampwidth(1); f.setframerate(8000)
        f.writeframes(bytes(128 + (40 if i * hz * 2 // 8000 % 2 else -40) for i in range(int(8000 * secs))))


beep('snd/15.wav', 0.05, 1200)
beep('snd/23.wav', 0.15, 220)
track = P('BBB', 0, 0xC0, 80) + b''.join(bytes([0, 0x90, n, 100, 96, 0x80, n, 0]) for n in (60, 64, 67, 72))
track += bytes([0, 0xFF, 0x2F, 0])
write('snd/m8.mid', b'MThd' + P('IHHH', 6, 0, 1, 96) + b'MTrk' + P('I', len(track)) + track)
