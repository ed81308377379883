#!/usr/bin/env python3
"""Writes the world data: the "m" archive (maps, event scripts, the global scripts of entry 68)
and the "ts" archive (tilesets) into src/main/resources. WORLD.md describes every format and
choice. Run from anywhere: python3 src/main/data/world.py"""
import os
import struct

from core import CHESTS, DUNGEON_AT, OUT, TOWN_AT, write_archive


# Archive file tables (Game.mapFileStarts for "m", Game.tilesetFileStarts for "ts").
M_TABLE = [0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69]
TS_TABLE = [0, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20]


# ---------------------------------------------------------------- event scripts
# Opcodes (BattleMenu.runStates); operands follow the opcode byte.
WAIT, STEP, FACE, WARP, BATTLE, SHOP, SERVICE, SAY = 1, 2, 4, 6, 7, 8, 9, 10
PUSH, STORE, CALC, JNZ, JMP, END = 11, 12, 13, 14, 15, 16
SHOW, HIDE, GIVE, TAKE, MOVE, MUSIC = 18, 19, 20, 21, 22, 23
ESCAPE, FX_OUT, FX_OUT2 = 25, 26, 27
FLASH, EFFECT = 29, 30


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
FLAG_SHIP = 16          # the code's ship flag (shipPos holds the ship)
FLAG_GUARD = 60         # the dungeon guard is beaten
FLAG_WIND = 61          # the dungeon warning has been shown
FLAG_AIRSHIP = 26       # the code's airship flag (airshipPos holds the airship)
FLAG_CANOE = 43         # the code's river flag: rivers (tiles 55-60) can be entered, in the canoe
BATTLE_GUARD = 1        # battleRecords record of the guard fight (CONTENT.md)
BATTLE_FINAL = 123      # the code's final battle: the ending follows it
BG_CAVE = 3             # cp 22 row (battle background) of the dungeon
T = 1200                # first dialog text id (texts-world.txt)
TV = 1260               # first dialog text id of the vehicles (texts-vehicles.txt)
TF = 1340               # first dialog text id of the sign and the deep cave (texts-floors.txt)
TE = 1280               # first dialog text id of the events (texts-events.txt)
FLAG_CLASS = 27         # the code's class change: jobs + 6, then global script 6
FLAG_SCENE = 34         # the code's scene spot (153,147) on the world: tile 103, then the scene
CRYSTALS = (46, 45, 48, 47)  # the emblems' flags (PartyScreen.flagIndex): red, blue, green, yellow
FLAG_GIFT = 70          # the Letter and the Bell are given
FLAG_TOLL = 71          # the bridge toll is paid: the world's start script opens the bridge
LETTER, BELL = 89, 104  # key items (0x68: using the Bell sets flag 41, then global script 7)
TOLL = 100              # gold the toll keeper takes

# World coordinates (the town's and the dungeon's entrances are in core.py, with the start).
SHIP_AT = (23, 12, 3)
AIRSHIP_AT = (9, 10, 0)
SCENE_AT = (153, 147)   # fixed by the code (flag 34)
BRIDGE_AT = (153, 144)  # the toll bridge: sea until the toll is paid
SHRINES_AT = [(6, 140), (5, 140), (4, 140), (3, 140)]  # the crystals of CRYSTALS, west of the far dock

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
    "~~~..hh...rrrrrrrrrrr~~~~~~~~~~~",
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

# The world grows to WORLD_SIZE: the rows above are padded with sea to the right and sea rows
# are added below; then the far island is laid over the new part. The world wraps both ways, so
# the island lies just north-west of the first map, across the sea (rows 136-147, columns 140-153
# and 0-9): the ship lands on its dock (9,140); a road runs west past four crystal shrines ('c',
# tile 42, objects) to column 153 and south to the toll bridge (row 144, sea until the toll is
# paid), then on the cape to the code's scene spot (153,147), a mountain until flag 34 makes it
# tile 103.
WORLD_SIZE = (154, 148)
ISLAND_AT = (140, 136)
ISLAND = [
    "~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~..ffff...hhh...ff..~~",
    "~~....ff..........f...~~",
    "~~..hh................~~",
    "~~..=============cccc==P",
    "~~...........=........~~",
    "~~..ff.......=..ff....~~",
    "~~~~.........=......~~~~",
    "~~~~~~~~~~~~~~~~~~~~~~~~",
    "~~~~~~~~~~M..=..M~~~~~~~",
    "~~~~~~~~~~MM.=.MM~~~~~~~",
    "~~~~~~~~~~~MMMMM~~~~~~~~",
]
WE = {'c': 42}          # world legend additions: the crystal shrine


def extend_world(rows):
    """The rows padded to WORLD_SIZE with sea, with the far island laid over the new part."""
    w, h = WORLD_SIZE
    out = [list(r + '~' * (w - len(r))) for r in rows] + [['~'] * w for _ in range(h - len(rows))]
    for dy, line in enumerate(ISLAND):
        for dx, ch in enumerate(line):
            x, y = (ISLAND_AT[0] + dx) % w, (ISLAND_AT[1] + dy) % h
            assert x >= len(rows[0]) or y >= len(rows), 'the island covers the first map'
            out[y][x] = ch
    return [''.join(r) for r in out]


# Town tileset 1: below 32 passable (BattleMenu passableBelow = 32 off the world), 45/46 chest.
TW = {'t': 40, '.': 1, '=': 2, 'H': 33, 'R': 35, 'f': 3, 'C': 45, 'w': 36, 'S': 80}
TOWN = [
    "tttttttttttttttttttttttt",
    "t.....S................t",
    "t.HHHHH..........HHHHH.t",
    "t.HfffH..........HfffH.t",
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
DW = {'#': 32, '.': 1, 'S': 2, 'C': 45, 'x': 3, 'o': 33, 'e': 4, 'v': 5}
DUNGEON = [
    "########################",
    "#......#.........#....e#",
    "#......#.........#.....#",
    "#..o...#.........#.....#",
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
    "#.S.v.#........#.......#",
    "#.....#........#.......#",
    "########################",
]
DUNGEON_EXIT = (2, 21)
DUNGEON_WIND = (18, 14)
DUNGEON_CIRCLE = (22, 1)
DUNGEON_DOWN = (4, 21)
GUARD_AT = (18, 13)
BOSS_AT = (20, 2)

# The deep cave, tileset 3: tileset 2's tiles and palettes, and 4 a damage floor (on maps 28-33
# and 39-43 it costs each member 1 HP a step), 13/14 a door closed/open (tilesets above 1:
# arriving on it switches to layer 1, the alternate palette, and stepping down off it back to
# layer 0, so a room lies north of its door), 21 a pit (tileset 3: the lead sinks, then the
# tile's object script runs), 42 and 60 walls that let the party through on maps 18 and 10
# (isPassable).
DEEP = {'#': 32, '.': 1, 'U': 2, 'x': 4, 'v': 5, 'D': 13, 'P': 21, 'S': 42, 'W': 60}
B2 = [                          # map 28: a room behind a door, a damage floor to a pit
    "########",
    "#......#",
    "#......#",
    "#......#",
    "##D#####",
    "#U.xxxP#",
    "########",
]
B2_UP, B2_AT, B2_PIT, B2_HERMIT = (1, 5), (2, 5), (6, 5), (2, 2)
B3 = [                          # map 18: the cell under the pit, a secret wall (42)
    "#######",
    "#.S.v.#",
    "###U###",
    "#######",
]
B3_AT, B3_UP, B3_DOWN = (1, 1), (3, 2), (4, 1)
B4 = [                          # map 10: a secret wall (60) before stairs up to B1
    "#######",
    "#U.W.U#",
    "#######",
]
B4_UP, B4_AT, B4_HIDDEN = (1, 1), (2, 1), (5, 1)


def with_chests(map_id, rows):
    """The map's rows with the chest tile 'C' at each chest of cp 28 (core.CHESTS) on the map."""
    rows = list(rows)
    for m, x, y, item, count in CHESTS:
        if m == map_id:
            rows[y] = rows[y][:x] + 'C' + rows[y][x + 1:]
    return rows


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
    w, h, cols = grid(extend_world(WORLD), dict(W, **WE))
    assert cols[TOWN_AT[0]][TOWN_AT[1]] == W['T'] and cols[DUNGEON_AT[0]][DUNGEON_AT[1]] == W['D']
    # setTile rewrites a single tile of the run-length world only: these differ from the tiles
    # above and below them
    for x, y in (BRIDGE_AT, SCENE_AT):
        assert cols[x][y] not in (cols[x][y - 1], cols[x][(y + 1) % h]), 'a run covers (%d,%d)' % (x, y)
    assert cols[SHIP_AT[0]][SHIP_AT[1]] == W['~'] and cols[SHIP_AT[0] - 1][SHIP_AT[1]] == W['P']
    assert cols[AIRSHIP_AT[0]][AIRSHIP_AT[1]] == W['.']
    header = bytes([0, 0, 0, 0, 0])
    objs = [(TOWN_AT[0], TOWN_AT[1], 0), (DUNGEON_AT[0], DUNGEON_AT[1], 1)]
    objs += [(x, y, 2 + i) for i, (x, y) in enumerate(SHRINES_AT)]  # kinds 2-5: the crystals
    blocks = [
        assemble([MUSIC, 2], push_flag(FLAG_TOLL), ('jnz', 'open'), END,
                 ('label', 'open'), push(W['=']), [STORE, 16, BRIDGE_AT[0], BRIDGE_AT[1]]),  # 0: map start
        assemble(warp(1, 11, 14, 2)),                   # 1: the town
        assemble(warp(2, DUNGEON_EXIT[0], DUNGEON_EXIT[1] - 1, 2)),  # 2: the dungeon
    ]
    for i, flag in enumerate(CRYSTALS):                 # 3-6: a crystal lights its emblem once
        blocks.append(assemble(push_flag(flag), ('jnz', 'lit'), set_flag(flag), say(TE + 10 + i),
                               ('label', 'lit')))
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
        (13, 5, 6, 0, 3, 255, 0, 0),  # sage: the class change
        (9, 5, 7, 0, 0, 3, 0, 0),     # old woman: the Letter and the Bell
        (13, 3, 8, 0, 2, 1, 0, 0),    # toll keeper of the far bridge
        (15, 3, 9, 0, 3, 1, 0, 0),    # stargazer: the light on the far cape (flag 34)
        (9, 3, 10, 0, 0, 2, 0, 0),    # boatman
        (11, 3, 11, 0, 3, 1, 0, 0),   # airship owner
        (18, 3, 12, 3, 1, 2, 0, 0),   # armour shop (in the top-right house, door (19, 5))
        (18, 4, 13, 3, 3, 0, 0, 0),   # white magic shop
        (20, 4, 14, 1, 3, 1, 0, 0),   # black magic shop
        (20, 3, 15, 1, 1, 3, 0, 0),   # goods shop
    ]
    ship = assemble(push_flag(FLAG_SHIP), ('jnz', 'has'),
                    say(T + 5), set_flag(FLAG_SHIP),
                    push(SHIP_AT[0]), [STORE, 11, 0], push(SHIP_AT[1]), [STORE, 11, 1],
                    push(SHIP_AT[2]), [STORE, 11, 2], END,
                    ('label', 'has'), say(T + 6))
    # The toll: gold >= TOLL (op 13 mode 7: TOLL <= gold) takes it (op 12 store 4), sets the flag
    # that opens the bridge on the world (its start script), or refuses.
    toll = assemble(push_flag(FLAG_TOLL), ('jnz', 'paid'),
                    [PUSH, 0, 4], push(TOLL), [CALC, 7], ('jnz', 'pay'), say(TE + 4), END,
                    ('label', 'pay'), [PUSH, 0, 4], push(TOLL), [CALC, 1], [STORE, 4],
                    set_flag(FLAG_TOLL), say(TE + 5), END,
                    ('label', 'paid'), say(TE + 6))
    canoe = assemble(push_flag(FLAG_CANOE), ('jnz', 'has'), say(TV + 0), set_flag(FLAG_CANOE), END,
                     ('label', 'has'), say(TV + 1))
    airship = assemble(push_flag(FLAG_AIRSHIP), ('jnz', 'has'),
                       say(TV + 2), set_flag(FLAG_AIRSHIP),
                       push(AIRSHIP_AT[0]), [STORE, 12, 0], push(AIRSHIP_AT[1]), [STORE, 12, 1],
                       push(AIRSHIP_AT[2]), [STORE, 12, 2], END,
                       ('label', 'has'), say(TV + 3))
    blocks = [
        assemble([MUSIC, 3]),                           # 0: map start
        assemble(warp(0, 0, 0, 0)),                     # 1: exit, back where the player entered
        assemble(say(T + 0)),                           # 2: villager
        assemble(say(T + 1), [SHOP, 0, 0]),             # 3: weapon shop (shopWares[0][0])
        assemble(say(T + 2), [SHOP, 2, 0]),             # 4: item shop (shopWares[2][0])
        assemble(say(T + 3), [SERVICE, 0, 0]),          # 5: inn, rest then save (servicePrices[0][0])
        assemble(say(T + 4), [SERVICE, 1, 0]),          # 6: church, revive (servicePrices[0][1])
        ship,                                           # 7: harbour master gives the ship
        assemble(push_flag(FLAG_CLASS), ('jnz', 'done'), say(TE + 0), set_flag(FLAG_CLASS), END,
                 ('label', 'done'), say(TE + 1)),       # 8: sage: flag 27, the code changes jobs
        assemble(push_flag(FLAG_GIFT), ('jnz', 'done'), say(TE + 2), [GIVE, LETTER, 1],
                 [GIVE, BELL, 1], set_flag(FLAG_GIFT), END,
                 ('label', 'done'), say(TE + 3)),       # 9: old woman gives two key items
        toll,                                           # 10: toll keeper
        assemble(push_flag(FLAG_SCENE), ('jnz', 'done'), say(TE + 7), set_flag(FLAG_SCENE), END,
                 ('label', 'done'), say(TE + 8)),       # 11: stargazer: flag 34
        canoe,                                          # 12: boatman: the rivers (flag 43)
        airship,                                        # 13: airship owner: the airship (flag 26)
        assemble(say(T + 20), [SHOP, 1, 0]),            # 14: armour shop (shopWares[1][0])
        assemble(say(T + 21), [SHOP, 3, 0]),            # 15: white magic (shopWares[3][0])
        assemble(say(T + 22), [SHOP, 4, 0]),            # 16: black magic (shopWares[4][0])
        assemble(say(T + 23), [SHOP, 5, 0]),            # 17: goods, level 1 once flag 10 is set
    ]
    return level_entry(1, 0, 0, 0, -1, with_chests(1, TOWN), TW, objs, acts, blocks)


def dungeon_entry():
    objs = [(DUNGEON_EXIT[0], DUNGEON_EXIT[1], 0), (DUNGEON_WIND[0], DUNGEON_WIND[1], 1),
            (DUNGEON_CIRCLE[0], DUNGEON_CIRCLE[1], 2), (DUNGEON_DOWN[0], DUNGEON_DOWN[1], 3)]
    # Actor scripts start at index 5 (start + object kinds 0..3). Actor ids are their indexes.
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
        assemble(warp(28, B2_AT[0], B2_AT[1], 0)),      # 4: stairs down to B2
        assemble(say(T + 7), [BATTLE, BG_CAVE, BATTLE_GUARD], set_flag(FLAG_GUARD),
                 say(T + 8), [HIDE, 0]),                # 3: guard
        assemble(say(T + 9), [BATTLE, BG_CAVE, BATTLE_FINAL]),  # 4: final battle, then the ending
        assemble(say(T + 12)),                          # 5: wanderer
    ]
    return level_entry(2, 0, 1, BG_CAVE, 1, with_chests(2, DUNGEON), DW, objs, acts, blocks)


def b2_entry():
    """Map 28, Old Cave B2: tileset 3, no encounters."""
    objs = [(B2_UP[0], B2_UP[1], 0), (B2_PIT[0], B2_PIT[1], 1)]
    # The hermit shows on layer 1 only: inside the room behind the door.
    acts = [(B2_HERMIT[0], B2_HERMIT[1], 0, 0, 3, 255, 0, 1)]
    blocks = [
        assemble([MUSIC, 4]),                                             # 0: map start
        assemble(warp(2, DUNGEON_DOWN[0], DUNGEON_DOWN[1] - 1, 2)),       # 1: stairs up to B1
        assemble(warp(18, B3_AT[0], B3_AT[1], 0)),                        # 2: the pit: down to B3
        assemble(say(TF + 1)),                                            # 3: the hermit
    ]
    return level_entry(3, 0, 1, BG_CAVE, -1, B2, DEEP, objs, acts, blocks)


def b3_entry():
    """Map 18, Old Cave B3: tileset 3, no encounters."""
    objs = [(B3_UP[0], B3_UP[1], 0), (B3_DOWN[0], B3_DOWN[1], 1)]
    blocks = [
        assemble([MUSIC, 4]),                                             # 0: map start
        assemble(warp(28, B2_AT[0], B2_AT[1], 0)),                        # 1: stairs up to B2
        assemble(warp(10, B4_AT[0], B4_AT[1], 3)),                        # 2: stairs down to B4
    ]
    return level_entry(3, 0, 1, BG_CAVE, -1, B3, DEEP, objs, [], blocks)


def b4_entry():
    """Map 10, Old Cave B4: tileset 3, no encounters."""
    objs = [(B4_UP[0], B4_UP[1], 0), (B4_HIDDEN[0], B4_HIDDEN[1], 1)]
    blocks = [
        assemble([MUSIC, 4]),                                             # 0: map start
        assemble(warp(18, B3_DOWN[0] + 1, B3_DOWN[1], 1)),                # 1: stairs up to B3
        assemble(warp(2, DUNGEON_DOWN[0], DUNGEON_DOWN[1] - 1, 2)),       # 2: stairs up to B1
    ]
    return level_entry(3, 0, 1, BG_CAVE, -1, B4, DEEP, objs, [], blocks)


def global_scripts():
    """Entry 68, read by prepareStartState into globalScripts and run by loadScript(n)."""
    return scripts([
        assemble([STEP, 2]),                 # 0: up (key UP / 2)
        assemble([STEP, 0]),                 # 1: down (DOWN / 8)
        assemble([STEP, 3]),                 # 2: right (RIGHT / 6)
        assemble([STEP, 1]),                 # 3: left (LEFT / 4)
        assemble([FX_OUT], warp(0, 0, 0, 0)),  # 4: return warp: bytes 2-4 get the popped map, x, y
        assemble([FX_OUT2], warp(0, 0, 0, 0)),  # 5: escape: to the world where the player entered
        assemble([FLASH, 255, 255, 255], [EFFECT, 10, 1, 0, 0], say(TE + 9)),  # 6: class change (flag 27):
                                             # a white flash, the gold glow ("mg" 10) at the party
        assemble(say(TE + 14)),              # 7: the Bell used (flag 41)
        assemble(say(T + 10)),               # 8: a taken chest
        assemble(say(TF)),                   # 9: inspect tile 80: the town's sign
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


def diamond(t, r, c, top):
    """A diamond of radius r centred on the tile, its upper half in colour top."""
    for y in range(16):
        for x in range(16):
            if abs(x - 7.5) + abs(y - 7.5) <= r:
                t[y * 16 + x] = top if y < 8 else c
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
    for i in range(104):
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
        elif i == 42:
            t = diamond(rect(dots(2, 15), 4, 12, 11, 14, 10), 5, 5, 1)  # crystal shrine
        elif i < 55:
            t = fill(2)                                       # town
            rect(t, 3, 3, 12, 7, 13)
            rect(t, 3, 8, 12, 13, 6)
            rect(t, 7, 10, 8, 13, 9)
        elif i < 61:
            t = waves(5, 1)                                   # river
        elif i < 66:
            t = waves(4, 5)                                   # sea
        elif i == 103:
            t = diamond(diamond(fill(11), 7, 14, 14), 4, 1, 1)  # the light on the cape (flag 34)
        else:
            t = mountain(2, 8, 1)                             # mountains (67-102: unused)
        tiles.append(t)
    return [pal], tiles


def town_tiles():
    pal = [0x000000, 0xFFFFFF, 0x48A848, 0x206020, 0xC8B080, 0x907050, 0xA05030, 0x602010,
           0x806040, 0x503010, 0x909090, 0x505050, 0xE0C050, 0x3050A0, 0xF0E040, 0x80D080]
    tiles = []
    for i in range(81):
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
        elif i == 80:
            t = rect(dots(2, 15), 7, 9, 8, 14, 9)             # sign (FIRE facing it: global script 9)
            rect(t, 2, 2, 13, 9, 8)
            rect(t, 2, 2, 13, 2, 9)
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
        elif i == 5:
            t = fill(3)                                       # stairs down
            for y in range(1, 16, 3):
                rect(t, y // 3 + 1, y, 14 - y // 3, y + 1, 6)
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


def deep_tiles():
    """Tileset 3: the dungeon's tiles (palette index 12 red), a damage floor 4, doors 13/14,
    a pit 21, and walls up to tile 60."""
    (lit, dark), tiles = dungeon_tiles()
    lit, dark = lit[:], dark[:]
    lit[12], dark[12] = 0xA03020, 0x501810
    tiles[4] = dots(12, 3, 4)                                 # damage floor
    tiles[13] = rect(bricks(5, 6), 3, 2, 12, 15, 8)           # door, closed
    rect(tiles[13], 10, 8, 11, 9, 10)
    tiles[14] = rect(bricks(5, 6), 3, 2, 12, 15, 0)           # door, open
    tiles[21] = rect(dots(2, 3, 4), 3, 3, 12, 12, 6)          # pit
    rect(tiles[21], 4, 4, 11, 11, 0)
    tiles += [bricks(5, 6) for _ in range(len(tiles), 61)]    # walls 48-60
    return [lit, dark], tiles


def main():
    os.makedirs(OUT, exist_ok=True)
    maps = {0: world_entry(), 1: town_entry(), 2: dungeon_entry(), 10: b4_entry(), 18: b3_entry(),
            28: b2_entry(), 68: global_scripts()}
    write_archive('m', M_TABLE, maps)
    sets = [world_tiles(), town_tiles(), dungeon_tiles(), deep_tiles()]
    ts = {}
    for n, (pals, tiles) in enumerate(sets):
        ts[n] = tileset_header(len(tiles))
        ts[10 + n] = tileset_data(pals, tiles)
    write_archive('ts', TS_TABLE, ts)


if __name__ == '__main__':
    main()
