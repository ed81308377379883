#!/usr/bin/env python3
"""Writes the world data: the "m" archive (maps, event scripts, the global scripts of entry 68)
and the "ts" archive (tilesets) into src/main/resources. WORLD.md describes every format and
choice. Run from anywhere: python3 src/main/data/world.py"""
import os
import struct

from core import OUT, write_archive


# Archive file tables (Game.levelOffsetTable for "m", Game.cursorTable for "ts").
M_TABLE = [0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69]
TS_TABLE = [0, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20]


# ---------------------------------------------------------------- event scripts
# Opcodes (BattleMenu.runStates); operands follow the opcode byte.
WAIT, STEP, FACE, WARP, BATTLE, SHOP, SERVICE, SAY = 1, 2, 4, 6, 7, 8, 9, 10
PUSH, STORE, CALC, JNZ, JMP, END = 11, 12, 13, 14, 15, 16
SHOW, HIDE, GIVE, TAKE, MOVE, MUSIC = 18, 19, 20, 21, 22, 23
ESCAPE, FX_OUT, FX_OUT2 = 25, 26, 27


def assemble(*items):
    """Items are ints, lists of ints, ('label', name), ('jnz', name) or ('jmp', name).
    Jump targets are absolute u16 offsets into the script."""
    flat = []
    for it in items:
        if isinstance(it, tuple) and it[0] in ('jnz', 'jmp'):
            flat.append(it)
        elif isinstance(it, tuple):
            flat.append(it)
        elif isinstance(it, list):
            flat.extend(it)
        else:
            flat.append(it)
    labels, pos = {}, 0
    for it in flat:
        if isinstance(it, tuple):
            if it[0] == 'label':
                labels[it[1]] = pos
            else:
                pos += 3
        else:
            pos += 1
    out = bytearray()
    for it in flat:
        if isinstance(it, tuple):
            if it[0] != 'label':
                out += bytes([JNZ if it[0] == 'jnz' else JMP]) + struct.pack('>H', labels[it[1]])
        else:
            out.append(it & 0xFF)
    return bytes(out)


def say(text_id):
    return [SAY, text_id >> 8, text_id & 0xFF]


def warp(level, x, y, facing):
    return [WARP, level, x, y, facing]


def push(value):
    return [PUSH, 1, (value >> 8) & 0xFF, value & 0xFF]


def push_flag(flag):
    return [PUSH, 0, 14, flag]


def set_flag(flag):
    return push(1) + [STORE, 14, flag]


# ---------------------------------------------------------------- ids shared with other data
FLAG_SHIP = 16          # the code's ship flag (playerState holds the ship)
FLAG_GUARD = 60         # the dungeon guard is beaten
FLAG_WIND = 61          # the dungeon warning has been shown
BATTLE_GUARD = 1        # glyphBytes record of the guard fight (CONTENT.md)
BATTLE_FINAL = 123      # the code's final battle: the ending follows it
BG_CAVE = 3             # cp 22 row (battle background) of the dungeon
T = 1200                # first dialog text id (texts-world.txt)

# World coordinates (also in WORLD.md for the core data).
TOWN_AT = (8, 10)
DUNGEON_AT = (18, 19)
START = (8, 11, 0)
SHIP_AT = (23, 12, 3)

# ---------------------------------------------------------------- tiles
# World tileset 0: tile ranges follow the code (passable below 55, ship on 61-65, airship lands
# on 0 and 10-14, terrain types 15-23/24-28/29-33, overview colours). The road '=' is tile 38, the
# one world tile with no encounters (rollEncounter): start - town - dock, and start - cave.
W = {'~': 61, '.': 10, 'f': 15, 'h': 24, 'd': 29, 'M': 66, 'T': 34, 'D': 40, 'P': 5, 'r': 55, '=': 38}
WORLD = [
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~......ffff~~~~~~~~~~~~~~~~~~",
    "~~~....ffffffff...~~~~~~~~~~~~~~",
    "~~~...fffffff......~~~~~~~~~~~~~",
    "~~~.....ffff........~~~~~~~~~~~~",
    "~~~..hhh.............~~~~~~~~~~~",
    "~~~.hhhh.............~~~~~~~~~~~",
    "~~~..hh..............~~~~~~~~~~~",
    "~~~.....T............~~~~...~~~~",
    "~~~.....=............~~~~.....~~",
    "~~~.....==============P~~P....~~",
    "~~~.....=.......fffff.~~~.....~~",
    "~~~~....=......ffff...~~~~...~~~",
    "~~~~....=.............~~~~~~~~~~",
    "~~~~....=..ddd........~~~~~~~~~~",
    "~~~~....=.ddddd..MMM..~~~~~~~~~~",
    "~~~~....=..ddd..MM.MM.~~~~~~~~~~",
    "~~~~....=......MM.D.M.~~~~~~~~~~",
    "~~~~~...=......M..=..~~~~~~~~~~~",
    "~~~~~...===========...~~~~~~~~~~",
    "~~~~~~...............~~~~~~~~~~~",
    "~~~~~~~~..........~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
]

# Town tileset 1: below 32 passable (BattleMenu command = 32 off the world), 45/46 chest.
TW = {'t': 40, '.': 1, '=': 2, 'H': 33, 'R': 35, 'f': 3, 'C': 45, 'w': 36}
TOWN = [
    "tttttttttttttttttttttttt",
    "t......................t",
    "t.HHHHH..........HHHHH.t",
    "t.HfCfH..........HfffH.t",
    "t.HfffH..........HfffH.t",
    "t.HH=HH..........HH=HH.t",
    "t...=..............=...t",
    "t...================...t",
    "t..........=...........t",
    "t.HHHHHHH..=..HHHHHHH..t",
    "t.HfffffH..=..HfffffH..t",
    "t.HfffffH..=..HfffffH..t",
    "t.HHH=HHH..=..HHH=HHH..t",
    "t....=.....=.....=.....t",
    "t....==================t",
    "ttttttttttt==ttttttttttt",
]
TOWN_EXITS = [(11, 15), (12, 15)]

# Dungeon tileset 2: floor below 13 (layer 0), walls from 32, 2 = stairs up, 45/46 chest.
DW = {'#': 32, '.': 1, 'S': 2, 'C': 45, 'x': 3, 'o': 33, 'e': 4}
DUNGEON = [
    "########################",
    "#......#.........#....e#",
    "#......#.........#.....#",
    "#..o...#....C....#.....#",
    "#......#.........#.....#",
    "#......####.######.....#",
    "#......................#",
    "####################.###",
    "#......#.....#.........#",
    "#......#.....#.........#",
    "#......#.....#.........#",
    "#......#.....#.........#",
    "#......#.....#.........#",
    "###.####.....#####.#####",
    "#......................#",
    "#......................#",
    "#..o...............o...#",
    "#......................#",
    "#.....##########.......#",
    "#.....#........#.......#",
    "#.....#........#.......#",
    "#.S...#........#.......#",
    "#.....#........#.......#",
    "########################",
]
DUNGEON_EXIT = (2, 21)
DUNGEON_WIND = (18, 14)
DUNGEON_CIRCLE = (22, 1)
GUARD_AT = (18, 13)
BOSS_AT = (20, 2)


def grid(rows, legend):
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows), 'ragged map'
    return w, h, [[legend[rows[y][x]] for y in range(h)] for x in range(w)]


def rle_columns(w, h, cols):
    """u16 columns; per column u16 rows, then bytes: v < 128 a tile, v >= 128 tile v & 127
    repeated for the next u8 count rows."""
    out = struct.pack('>H', w)
    for col in cols:
        out += struct.pack('>H', h)
        y = 0
        while y < h:
            n = 1
            while y + n < h and col[y + n] == col[y] and n < 255:
                n += 1
            if n >= 3:
                out += bytes([128 | col[y], n])
            else:
                out += bytes(col[y:y + n])
            y += n
    return out


def objects(objs):
    """s32 count, then u8 x, u8 y, u8 kind; kind k runs script k + 1 when the player arrives."""
    return struct.pack('>i', len(objs)) + b''.join(bytes(o) for o in objs)


def actors(acts):
    """s32 count, then u8 x, u8 y, u8 script (after the object scripts), u8 facing, s8 sprite
    type (np), u8 palette, u8 speed (0 stands, 1 slow, 4 fast), u8 layer-1 flag."""
    out = struct.pack('>i', len(acts))
    for a in acts:
        out += struct.pack('>BBBBbBBB', *a)
    return out


def scripts(blocks):
    """s16 count, then s16 length + bytes per script."""
    out = struct.pack('>h', len(blocks))
    for b in blocks:
        out += struct.pack('>h', len(b)) + b
    return out


def world_entry():
    w, h, cols = grid(WORLD, W)
    assert cols[TOWN_AT[0]][TOWN_AT[1]] == W['T'] and cols[DUNGEON_AT[0]][DUNGEON_AT[1]] == W['D']
    assert cols[SHIP_AT[0]][SHIP_AT[1]] == W['~'] and cols[SHIP_AT[0] - 1][SHIP_AT[1]] == W['P']
    header = bytes([0, 0, 0, 0, 0])
    objs = [(TOWN_AT[0], TOWN_AT[1], 0), (DUNGEON_AT[0], DUNGEON_AT[1], 1)]
    blocks = [
        assemble([MUSIC, 2]),                           # 0: map start
        assemble(warp(1, 11, 14, 2)),                   # 1: the town
        assemble(warp(2, DUNGEON_EXIT[0], DUNGEON_EXIT[1] - 1, 2)),  # 2: the dungeon
    ]
    return header + rle_columns(w, h, cols) + objects(objs) + struct.pack('>i', 0) + scripts(blocks)


def level_entry(tileset, pal1, pal2, terrain, zone, rows, legend, objs, acts, blocks):
    w, h, cols = grid(rows, legend)
    assert (w + 24) * (h + 24) <= 7920
    assert all(cols[o[0]][o[1]] < 32 for o in objs), 'an object on a wall'
    assert all(cols[a[0]][a[1]] < 32 for a in acts), 'an actor on a wall'
    header = bytes([tileset, pal1, pal2, terrain, zone & 0xFF])
    return header + rle_columns(w, h, cols) + objects(objs) + actors(acts) + scripts(blocks)


def town_entry():
    objs = [(x, y, 0) for (x, y) in TOWN_EXITS]
    # Actor scripts follow the start script and the object scripts (kinds 0..0): index 2 on.
    acts = [
        # x, y, script, facing, sprite, palette, speed, layer flag
        (8, 8, 0, 0, 0, 0, 1, 0),     # villager, wanders
        (4, 10, 1, 0, 1, 0, 0, 0),    # weapon shop
        (6, 10, 2, 0, 1, 1, 0, 0),    # item shop
        (16, 10, 3, 0, 2, 0, 0, 0),   # inn
        (18, 10, 4, 0, 2, 1, 0, 0),   # church
        (20, 13, 5, 1, 0, 1, 0, 0),   # harbour master
        (18, 3, 6, 3, 1, 2, 0, 0),    # armour shop (in the top-right house, door (19, 5))
        (18, 4, 7, 3, 3, 0, 0, 0),    # white magic shop
        (20, 4, 8, 1, 3, 1, 0, 0),    # black magic shop
        (20, 3, 9, 1, 1, 3, 0, 0),    # goods shop
    ]
    ship = assemble(push_flag(FLAG_SHIP), ('jnz', 'has'),
                    say(T + 5), set_flag(FLAG_SHIP),
                    push(SHIP_AT[0]), [STORE, 11, 0], push(SHIP_AT[1]), [STORE, 11, 1],
                    push(SHIP_AT[2]), [STORE, 11, 2], END,
                    ('label', 'has'), say(T + 6))
    blocks = [
        assemble([MUSIC, 3]),                           # 0: map start
        assemble(warp(0, 0, 0, 0)),                     # 1: exit, back where the player entered
        assemble(say(T + 0)),                           # 2: villager
        assemble(say(T + 1), [SHOP, 0, 0]),             # 3: weapon shop (mapLayers[0][0])
        assemble(say(T + 2), [SHOP, 2, 0]),             # 4: item shop (mapLayers[2][0])
        assemble(say(T + 3), [SERVICE, 0, 0]),          # 5: inn, rest then save (cellTable[0][0])
        assemble(say(T + 4), [SERVICE, 1, 0]),          # 6: church, revive (cellTable[0][1])
        ship,                                           # 7: harbour master gives the ship
        assemble(say(T + 20), [SHOP, 1, 0]),            # 8: armour shop (mapLayers[1][0])
        assemble(say(T + 21), [SHOP, 3, 0]),            # 9: white magic (mapLayers[3][0])
        assemble(say(T + 22), [SHOP, 4, 0]),            # 10: black magic (mapLayers[4][0])
        assemble(say(T + 23), [SHOP, 5, 0]),            # 11: goods, level 1 once flag 10 is set
    ]
    return level_entry(1, 0, 0, 0, -1, TOWN, TW, objs, acts, blocks)


def dungeon_entry():
    objs = [(DUNGEON_EXIT[0], DUNGEON_EXIT[1], 0), (DUNGEON_WIND[0], DUNGEON_WIND[1], 1),
            (DUNGEON_CIRCLE[0], DUNGEON_CIRCLE[1], 2)]
    # Actor scripts start at index 4 (start + object kinds 0..2). Actor ids are their indexes.
    acts = [
        (GUARD_AT[0], GUARD_AT[1], 0, 0, 2, 2, 0, 0),   # 0: guard, fights, then leaves
        (BOSS_AT[0], BOSS_AT[1], 1, 0, 3, 0, 0, 0),     # 1: the master of the cave
        (3, 9, 2, 0, 0, 2, 1, 0),                       # 2: lost wanderer
    ]
    blocks = [
        assemble([MUSIC, 4], push_flag(FLAG_GUARD), ('jnz', 'gone'), END,
                 ('label', 'gone'), [HIDE, 0]),          # 0: map start
        assemble(warp(0, 0, 0, 0)),                     # 1: stairs up to the world
        assemble(push_flag(FLAG_WIND), ('jnz', 'seen'), set_flag(FLAG_WIND), say(T + 11),
                 ('label', 'seen')),                    # 2: warning, once
        assemble([ESCAPE]),                             # 3: magic circle: escape (global script 5)
        assemble(say(T + 7), [BATTLE, BG_CAVE, BATTLE_GUARD], set_flag(FLAG_GUARD),
                 say(T + 8), [HIDE, 0]),                # 3: guard
        assemble(say(T + 9), [BATTLE, BG_CAVE, BATTLE_FINAL]),  # 4: final battle, then the ending
        assemble(say(T + 12)),                          # 5: wanderer
    ]
    return level_entry(2, 0, 1, BG_CAVE, 1, DUNGEON, DW, objs, acts, blocks)


def global_scripts():
    """Entry 68, read by prepareStartState into tileBuffers and run by loadScript(n)."""
    return scripts([
        assemble([STEP, 2]),                 # 0: up (key UP / 2)
        assemble([STEP, 0]),                 # 1: down (DOWN / 8)
        assemble([STEP, 3]),                 # 2: right (RIGHT / 6)
        assemble([STEP, 1]),                 # 3: left (LEFT / 4)
        assemble([FX_OUT], warp(0, 0, 0, 0)),  # 4: return warp: bytes 2-4 get the popped map, x, y
        assemble([FX_OUT2], warp(0, 0, 0, 0)),  # 5: escape: to the world where the player entered
        assemble([]),                        # 6: class change (flag 27): nothing more
        assemble([]),                        # 7: flag 41 event: none
        assemble(say(T + 10)),               # 8: a taken chest
        assemble(say(T + 13)),               # 9: inspect tile 80
    ])


# ---------------------------------------------------------------- tilesets
def tileset_header(count):
    """s16 n, s8 tile count, n - 1 skipped tile indices (none)."""
    return struct.pack('>hb', 1, count)


def tileset_data(palettes, tiles):
    """u8 palette count, u8 palette size, RGB triples, one spare u8, 256 index bytes a tile."""
    size = len(palettes[0])
    out = bytes([len(palettes), size])
    for p in palettes:
        assert len(p) == size
        for c in p:
            out += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
    out += b'\0'
    for t in tiles:
        assert len(t) == 256 and max(t) < size
        out += bytes(t)
    return out


def fill(c):
    return [c] * 256


def dots(base, dot, step=5):
    t = fill(base)
    for i in range(0, 256, step):
        if (i // 16 + i) % 3 == 0:
            t[i] = dot
    return t


def rect(t, x0, y0, x1, y1, c):
    for y in range(y0, y1 + 1):
        for x in range(x0, x1 + 1):
            t[y * 16 + x] = c
    return t


def border(t, c):
    for i in range(16):
        t[i] = t[240 + i] = t[i * 16] = t[i * 16 + 15] = c
    return t


def tree(base, leaf, trunk):
    t = fill(base)
    for y in range(2, 11):
        half = (y - 1) // 2 + 1
        for x in range(8 - half, 8 + half):
            t[y * 16 + x] = leaf
    return rect(t, 7, 11, 8, 14, trunk)


def waves(base, crest):
    t = fill(base)
    for y in (3, 10):
        for x in range(16):
            if (x + y) % 8 < 3:
                t[y * 16 + x] = crest
    return t


def mountain(base, rock, snow):
    t = fill(base)
    for y in range(2, 15):
        half = y // 2 + 1
        for x in range(8 - half, 8 + half):
            if 0 <= x < 16:
                t[y * 16 + x] = snow if y < 5 else rock
    return t


def bricks(base, mortar):
    t = fill(base)
    for y in range(16):
        for x in range(16):
            if y % 4 == 3 or (x + (4 if (y // 4) % 2 else 0)) % 8 == 7:
                t[y * 16 + x] = mortar
    return t


def chest(base, wood, metal, opened):
    t = fill(base)
    rect(t, 2, 4, 13, 13, wood)
    rect(t, 2, 7, 13, 7, metal)
    rect(t, 7, 6, 8, 9, metal)
    if opened:
        rect(t, 3, 5, 12, 6, 0)
    return t


def world_tiles():
    # palette: 0 black, 1 white, 2 grass, 3 dark green, 4 sea, 5 light blue, 6 sand, 7 dark sand,
    # 8 brown, 9 dark brown, 10 grey, 11 dark grey, 12 red, 13 roof, 14 yellow, 15 light green
    pal = [0x000000, 0xFFFFFF, 0x48A848, 0x206020, 0x2040C0, 0x6080F0, 0xE0D080, 0xB09040,
           0x806040, 0x503010, 0x909090, 0x505050, 0xC03030, 0xD07030, 0xF0E040, 0x80D080]
    tiles = []
    for i in range(67):
        if i == 5:
            t = rect(dots(2, 15), 0, 4, 15, 11, 8)          # dock planks
            for x in range(0, 16, 4):
                rect(t, x, 4, x, 11, 9)
        elif i < 15:
            t = dots(2, 15)                                   # grass and plains
        elif i < 24:
            t = tree(2, 3, 9)                                 # forest
        elif i < 29:
            t = dots(2, 15)                                   # hills
            for cx, cy in ((5, 9), (11, 12)):
                for x in range(cx - 4, cx + 5):
                    h = 4 - abs(x - cx)
                    rect(t, x, cy - h // 2 - 1, x, cy, 15)
                    t[(cy - h // 2 - 1) * 16 + x] = 3
        elif i < 34:
            t = dots(6, 7)                                    # desert
        elif i == 38:
            t = dots(6, 8, 7)                                 # road
        elif i == 40:
            t = mountain(2, 11, 10)                           # cave mouth
            rect(t, 6, 9, 9, 14, 0)
        elif i < 55:
            t = fill(2)                                       # town
            rect(t, 3, 3, 12, 7, 13)
            rect(t, 3, 8, 12, 13, 6)
            rect(t, 7, 10, 8, 13, 9)
        elif i < 61:
            t = waves(5, 1)                                   # river
        elif i < 66:
            t = waves(4, 5)                                   # sea
        else:
            t = mountain(2, 8, 1)                             # mountains
        tiles.append(t)
    return [pal], tiles


def town_tiles():
    pal = [0x000000, 0xFFFFFF, 0x48A848, 0x206020, 0xC8B080, 0x907050, 0xA05030, 0x602010,
           0x806040, 0x503010, 0x909090, 0x505050, 0xE0C050, 0x3050A0, 0xF0E040, 0x80D080]
    tiles = []
    for i in range(48):
        if i == 1:
            t = dots(2, 15)                                   # grass
        elif i == 2:
            t = dots(4, 5, 7)                                 # road
        elif i == 3:
            t = fill(12)                                      # floor boards
            for y in range(3, 16, 4):
                rect(t, 0, y, 15, y, 8)
        elif i < 32:
            t = dots(2, 15)
        elif i == 33:
            t = bricks(6, 7)                                  # house wall
        elif i == 35:
            t = fill(6)                                       # roof
        elif i == 36:
            t = waves(13, 1)                                  # water
        elif i == 40:
            t = tree(2, 3, 9)                                 # trees round the town
        elif i == 45:
            t = chest(12, 8, 14, False)
        elif i == 46:
            t = chest(12, 8, 14, True)
        else:
            t = bricks(10, 11)
        tiles.append(t)
    return [pal], tiles


def dungeon_tiles():
    # Two palettes: 0 the lit cave, 1 the same cave darker (the code's alternate palette, used
    # on layer 1).
    lit = [0x000000, 0xFFFFFF, 0x706050, 0x504030, 0x8C8C8C, 0x5A5A5A, 0x3C3C3C, 0xC0A060,
           0x806040, 0x503010, 0xE0D040, 0x303030, 0x907860, 0x202020, 0xA08040, 0x605040]
    dark = [((c >> 17 & 0x7F) << 16) | ((c >> 9 & 0x7F) << 8) | (c >> 1 & 0x7F) for c in lit]
    tiles = []
    for i in range(48):
        if i == 1:
            t = dots(2, 3, 4)                                 # floor
        elif i == 2:
            t = fill(3)                                       # stairs up
            for y in range(1, 16, 3):
                rect(t, 1 + y // 3, y, 14 - y // 3, y + 1, 4)
        elif i == 3:
            t = dots(2, 15, 3)                                # cold floor
        elif i == 4:
            t = dots(2, 3, 4)                                 # magic circle
            for y in range(16):
                for x in range(16):
                    if 20 <= (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 40:
                        t[y * 16 + x] = 10
        elif i < 32:
            t = dots(2, 3, 4)
        elif i == 33:
            t = fill(2)                                       # pillar
            rect(t, 4, 1, 11, 14, 5)
            rect(t, 5, 1, 6, 14, 4)
        elif i == 45:
            t = chest(2, 8, 10, False)
        elif i == 46:
            t = chest(2, 8, 10, True)
        else:
            t = bricks(5, 6)                                  # wall
        tiles.append(t)
    return [lit, dark], tiles


def main():
    os.makedirs(OUT, exist_ok=True)
    maps = {0: world_entry(), 1: town_entry(), 2: dungeon_entry(), 68: global_scripts()}
    write_archive('m', M_TABLE, maps)
    sets = [world_tiles(), town_tiles(), dungeon_tiles()]
    ts = {}
    for n, (pals, tiles) in enumerate(sets):
        ts[n] = tileset_header(len(tiles))
        ts[10 + n] = tileset_data(pals, tiles)
    write_archive('ts', TS_TABLE, ts)


if __name__ == '__main__':
    main()
