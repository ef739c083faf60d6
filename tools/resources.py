#!/usr/bin/env python3
"""Writes the resources that MainCanvas reads into src/main/resources: blank placeholder art (a flat
colour per image, big enough for every region the code cuts from it), blank sounds and the level
data of the eight stages. Run it from the project's root; its output is committed."""
import struct, zlib

OUT = 'src/main/resources/'


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def write(name, data):
    with open(OUT + name, 'wb') as f:
        f.write(data)


# a.bin: an entry count, the offsets (the last one is the end), then the PNGs (see loadImageEntry).
sheets = [(270, 42, (90, 110, 60)),   # 0 medium plane: 50x42 body, 55x42 wreck frames from x 50
          (96, 40, (230, 200, 40)),   # 1 sprite sheet: HUD icons, pickups, shots, dialog portrait
          (66, 22, (120, 120, 120)),  # 2 big turret, 3 frames 22x22
          (52, 26, (60, 90, 160)),    # 3 boat, 2 frames 26x26
          (112, 56, (40, 70, 130)),   # 4 medium boat: 24x56 body, 22x52 wreck frames from x 24
          (64, 48, (150, 60, 60)),    # 5 first boss
          (65, 92, (110, 40, 110)),   # 6 2C boss
          (70, 76, (90, 80, 40)),     # 7 3B boss
          (128, 128, (70, 110, 170)),  # 8 title
          (208, 74, (200, 200, 210)),  # 9 shared sheet: enemy and player planes, explosions
          (86, 24, (80, 100, 50)),    # 10 tanks
          (48, 16, (140, 140, 100)),  # 11 small turret, 3 frames 16x16
          (72, 8, (200, 60, 40))]     # 12 boss turrets (9 frames 8x8), the last one the marker
pngs = [png(*s) for s in sheets]
offsets = [0]
for p in pngs:
    offsets.append(offsets[-1] + len(p))
write('a.bin', struct.pack('<%di' % (len(offsets) + 1), len(offsets), *offsets) + b''.join(pngs))

# tile.bin: three tile sets, each padded to the length buildTiles reads; 128 tiles of 8x8 each.
tiles = b''
for (w, h, rgb), length in [((64, 128, (40, 90, 40)), 1170), ((24, 344, (30, 60, 120)), 402),
                            ((24, 344, (100, 90, 70)), 1662)]:
    tiles += png(w, h, rgb).ljust(length, b'\0')
write('tile.bin', tiles)
write('f.bin', bytes(2 + 256))
write('s.nok', bytes(2 + 611))
for name, w, h, rgb in [('monternet.png', 60, 30, (200, 40, 40)), ('bbox.png', 120, 60, (40, 40, 200)),
                        ('slogan.png', 80, 16, (40, 160, 40)), ('star_up.png', 70, 8, (250, 220, 60)),
                        ('select.png', 8, 8, (250, 250, 250))]:
    write(name, png(w, h, rgb))

# levels.bin: the levels as loadLevel reads them, little-endian. Times are given in game frames and
# x in pixels; the helpers store them in the units the reader scales back (x*128/101, t*4/3, ...).
LEVEL_SIZES = [627, 760, 759, 674, 716, 854, 847, 1060]
BOSS, HITBOX, MEDAL, LIFE, WEAPON, AIM = 1, 2, 4, 8, 32, 64


def inverse(value, scale):
    """The stored value that the reader's scale turns into value, or the nearest it can reach."""
    return min(range(-4 * abs(value) - 8, 4 * abs(value) + 8), key=lambda v: abs(int(scale(v)) - value))


def string(text):
    return struct.pack('<h', len(text)) + text.encode('latin-1')


def enemy(name, frames, health, score, ram=0, flags=0, weapon=(0, 0), box=None, shots=0, drop=0, parts=()):
    """health: easy and hard. weapon: bullet damage and cooldown. box: the hit box (x, y, w, h).
    parts: (def index, x, y, parts to destroy first, parts it unlocks)."""
    data = string(name) + struct.pack('<bBBhbb', frames, health[0], health[1], score, ram,
                                      flags | (WEAPON if weapon[0] else 0) | (HITBOX if box else 0))
    data += bytes(weapon) if weapon[0] else b''
    data += struct.pack('<4b', *box) if box else b''
    data += struct.pack('<bb', shots, drop) if shots else b'\0'
    data += bytes([len(parts)])
    for index, x, y, delay, unlocks in parts:
        data += struct.pack('<5b', index, x, y, delay, len(unlocks)) + bytes(unlocks)
    return data


def formation(index, size, spacing, repeat, path, offsets=()):
    """path: points (x, y, frames to the next point, kind); offsets: (enemy, x, y) in pixels."""
    data = struct.pack('<5b', index, size, spacing, repeat, len(path))
    for x, y, ticks, kind in path:
        data += struct.pack('<hhhb', inverse(x, lambda v: v * 128 / 101), y,
                            inverse(65536 // ticks, lambda v: v * 3 / 4), kind)
    data += bytes([len(offsets)])
    for i, x, y in offsets:
        data += struct.pack('<3b', i, inverse(x, lambda v: v * 4 / 3), inverse(y, lambda v: v * 4 / 3))
    return data


def level(name, defs, formations, slots, labels):
    """slots: (frame, formation); labels: frames at which the dialogs show."""
    data = string(name) + bytes([len(defs)]) + b''.join(defs)
    data += bytes([len(formations)]) + b''.join(formations)
    data += bytes([len(slots)]) + b''.join(struct.pack('<hb', inverse(t, lambda v: v * 4 / 3), f)
                                           for t, f in slots)
    data += bytes([len(labels)]) + b''.join(struct.pack('<h', inverse(t, lambda v: v * 4 / 3)) + string('')
                                            for t in labels)
    return data + struct.pack('<i', 0) + string(name) + string('')


def down(x, ticks=64, kind=0, top=-30):
    return [(x, top, ticks, kind), (x, 136, 60, kind)]


def boss_path(width, top):
    x = (128 - width) // 2
    return [(x, -top, 40, 1), (x, 4, 40, 1), (2, 4, 60, 1), (126 - width, 4, 60, 1), (x, 4, 60, 1)]


PLANE = dict(frames=1, box=(1, 1, 22, 22))
TURRET_16 = enemy('turret_16m', 9, (10, 16), 100, weapon=(1, 30), flags=AIM, box=(1, 1, 14, 14))
BIG_TURRET = enemy('big_turret_24', 9, (20, 30), 150, weapon=(1, 24), flags=AIM, box=(1, 1, 20, 20))
MEDAL_DROP, LIFE_DROP = enemy('medal', 1, (1, 1), 0, flags=MEDAL), enemy('life', 1, (1, 1), 0, flags=LIFE)
levels = [
    level('1A', [enemy('plane_complete', health=(5, 10), score=50, ram=1, **PLANE), MEDAL_DROP,
                 enemy('plane_medium', 1, (120, 160), 1000, flags=BOSS, weapon=(1, 16), box=(2, 2, 46, 38),
                       shots=3, drop=3)],
          [formation(0, 4, 8, 0, [(-24, 10, 60, 0), (128, 100, 60, 0)]),
           formation(0, 3, 0, 0, down(20), [(1, 36, 0), (2, 72, 0)]),
           formation(1, 1, 0, 0, [(60, 0, 60, 0)]),
           formation(2, 1, 0, 1, boss_path(50, 42))],
          [(12, 0), (100, 1), (150, 2), (200, 3)], [6]),
    level('1B', [enemy('plane_complete', health=(5, 10), score=50, **PLANE), BIG_TURRET, TURRET_16, LIFE_DROP,
                 enemy('boss_1b', 1, (100, 140), 1200, flags=BOSS, weapon=(1, 20), shots=1, drop=4,
                       parts=[(2, 8, 20, 0, [1]), (2, 40, 20, 1, [])])],
          [formation(0, 4, 6, 0, down(30, kind=1), [(1, 20, 0), (2, 40, 0), (3, 60, 0)]),
           formation(1, 2, 0, 0, down(20, 150, 1), [(1, 64, 0)]),
           formation(3, 1, 0, 0, [(56, 0, 60, 0)]),
           formation(4, 1, 0, 1, boss_path(64, 48))],
          [(12, 0), (90, 1), (160, 2), (260, 3)], [80]),
    level('1C', [enemy('plane_complete', health=(5, 10), score=60, **PLANE),
                 enemy('plane_complete', health=(5, 10), score=80, ram=1, **PLANE), TURRET_16,
                 enemy('plane_medium', 1, (120, 170), 1100, flags=BOSS, weapon=(1, 18), box=(2, 2, 46, 38),
                       shots=2, drop=1, parts=[(2, 17, 30, 0, [])])],
          [formation(0, 4, 6, 0, [(128, -20, 40, 2), (20, 60, 40, 2), (60, 136, 60, 2)]),
           formation(1, 3, 10, 0, [(50, -24, 60, 4), (50, 0, 60, 4)]),
           formation(3, 1, 0, 1, boss_path(50, 42))],
          [(30, 0), (110, 1), (200, 2)], [20, 190]),
    level('2A', [enemy('boat_24', 1, (8, 12), 60, box=(1, 1, 24, 24)), TURRET_16,
                 enemy('medium_boat', 1, (30, 40), 200, box=(1, 1, 22, 54), shots=2, drop=2,
                       parts=[(1, 4, 20, 0, [])]),
                 enemy('plane_complete', health=(5, 10), score=70, **PLANE),
                 enemy('medium_boat', 1, (120, 160), 1300, flags=BOSS, weapon=(1, 20), box=(1, 1, 22, 54),
                       shots=3, drop=2, parts=[(1, 4, 4, 0, []), (1, 4, 36, 0, [])])],
          [formation(0, 3, 10, 0, [(10, -26, 50, 0), (90, 60, 50, 0), (40, 136, 60, 0)]),
           formation(2, 1, 0, 0, down(50, 160, 1, -56)),
           formation(3, 3, 8, 0, [(100, -24, 40, 3), (60, 50, 40, 0), (0, 136, 60, 0)]),
           formation(4, 1, 0, 1, boss_path(24, 56))],
          [(12, 0), (80, 1), (130, 2), (250, 3)], [10]),
    level('2B', [enemy('tank_v', 1, (15, 20), 120, box=(1, 1, 14, 22)), enemy('tank_h', 1, (15, 20), 120,
                                                                              box=(1, 1, 20, 22)), TURRET_16,
                 enemy('plane_medium', 1, (130, 180), 1400, flags=BOSS, weapon=(1, 16), box=(2, 2, 46, 38),
                       shots=3, drop=3, parts=[(2, 17, 30, 0, [])])],
          [formation(0, 2, 0, 0, down(20, 150, 1), [(1, 60, 0)]),
           formation(1, 3, 12, 0, down(90, 150, 1)),
           formation(2, 2, 0, 0, down(40, 150, 1), [(1, 40, 0)]),
           formation(3, 1, 0, 1, boss_path(50, 42))],
          [(12, 0), (60, 1), (120, 2), (260, 3)], [40]),
    level('2C', [enemy('medium_boat', 1, (30, 40), 200, box=(1, 1, 22, 54), shots=2, drop=0),
                 enemy('boat_24', 1, (8, 12), 60, box=(1, 1, 24, 24)),
                 enemy('turret_boss_2b', 9, (60, 80), 150, weapon=(1, 24), flags=AIM),
                 enemy('boss_2b', 1, (250, 255), 2000, flags=BOSS, box=(2, 2, 61, 88), shots=1, drop=4,
                       parts=[(2, 10, 20, 0, []), (2, 47, 20, 0, [2]), (2, 28, 60, 1, [])])],
          [formation(0, 2, 20, 0, down(30, 150, 1, -56)),
           formation(1, 3, 8, 0, [(128, 20, 50, 0), (-26, 70, 60, 0)]),
           formation(3, 1, 0, 1, boss_path(65, 92))],
          [(12, 0), (60, 1)] + [(250, 2)], [220, 222]),
    level('3A', [enemy('tank_d1', 1, (15, 20), 120, box=(1, 1, 22, 22)),
                 enemy('tank_d2', 1, (15, 20), 120, box=(1, 1, 22, 22)),
                 enemy('plane_complete', health=(5, 10), score=80, ram=1, **PLANE), TURRET_16,
                 enemy('plane_medium', 1, (140, 190), 1500, flags=BOSS, weapon=(1, 14), box=(2, 2, 46, 38),
                       shots=2, drop=1, parts=[(3, 4, 26, 0, []), (3, 30, 26, 0, [])])],
          [formation(0, 2, 16, 0, [(-24, 20, 120, 1), (128, 120, 60, 1)]),
           formation(1, 2, 16, 0, [(128, 20, 120, 1), (-24, 120, 60, 1)]),
           formation(2, 3, 12, 0, [(60, -24, 60, 4), (60, 0, 60, 4)]),
           formation(4, 1, 0, 1, boss_path(50, 42))],
          [(12, 0), (40, 1), (120, 2), (240, 3)], [8]),
    # 3B: the tank leaves before the dialogs (they swap its sheet for the boss's); the boss comes
    # as the background starts to stream in, at stage tick 1280.
    level('3B', [enemy('tank_v', 1, (15, 20), 120, box=(1, 1, 14, 22)), BIG_TURRET,
                 enemy('plane_complete', health=(5, 10), score=80, **PLANE),
                 enemy('boss_5c_tank', 1, (250, 255), 3000, flags=BOSS, box=(2, 2, 66, 72), shots=1, drop=4,
                       parts=[(1, 4, 10, 0, []), (1, 44, 10, 0, [])])],
          [formation(0, 2, 0, 0, down(30, 150, 1), [(1, 50, 0)]),
           formation(1, 2, 0, 0, down(20, 150, 1), [(1, 64, 0)]),
           formation(2, 4, 8, 0, [(-24, 10, 60, 0), (128, 100, 60, 0)]),
           formation(2, 4, 8, 0, [(128, 10, 60, 0), (-24, 100, 60, 0)]),
           formation(3, 1, 0, 1, boss_path(70, 76))],
          [(12, 0)] + [(t, 1 + i % 3) for i, t in enumerate(range(200, 1100, 75))] + [(1120, 4)],
          [1100, 1110]),
]
data = b''
for i, lv in enumerate(levels):
    assert len(lv) <= LEVEL_SIZES[i], (i, len(lv))
    data += lv.ljust(LEVEL_SIZES[i], b'\0')
write('levels.bin', data + (b'\0\0' + bytes(256)) * 3)
