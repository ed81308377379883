"""Writes the core tables ("cp" archive) and the start save ("ss" archive) into ../resources.

Archive file /<prefix><k> holds entries table[k] .. table[k+1]-1: one s32 length per entry, then
the entries. "cp" uses Game.tableFileStarts, "ss" Game.saveFileStarts. The meaning of every column is
taken from the reading code; CONTENT.md lists the ids.
"""
import os
import re
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')

FRAME_TABLE = [0, 4, 12, 15, 28, 30]                              # "cp"
GRID_STEP_TABLE = [0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49]      # "ss"


def write_archive(prefix, table, entries):
    """File k = /<prefix><k> holds entries table[k] .. table[k + 1] - 1: one s32 length each, then
    the data. Files with no entry are left out (a missing file reads as empty entries)."""
    for name in os.listdir(OUT):
        if re.fullmatch(re.escape(prefix) + r'\d+', name):
            os.remove(os.path.join(OUT, name))
    for k in range(len(table) - 1):
        ids = range(table[k], table[k + 1])
        if not any(i in entries for i in ids):
            continue
        data = [entries.get(i, b'') for i in ids]
        with open(os.path.join(OUT, '%s%d' % (prefix, k)), 'wb') as f:
            f.write(b''.join(struct.pack('>i', len(d)) for d in data) + b''.join(data))


def u8(*v):
    return bytes(x & 0xFF for x in v)


def s16(*v):
    return b''.join(struct.pack('>h', x) for x in v)


def s32(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def table(rows, columns):
    """Game.readTable: u16 rows, u8 columns, every value s16."""
    out = struct.pack('>HB', len(rows), columns)
    for r in rows:
        assert len(r) <= columns
        out += s16(*(list(r) + [0] * (columns - len(r))))
    return out


def counted(rows, fmt):
    """u16 count, then each row packed with fmt (Renderer / BattleMenu readers)."""
    return struct.pack('>H', len(rows)) + b''.join(struct.pack('>' + fmt, *r) for r in rows)


def bit(*jobs):
    """Equip / learn mask (Combatant.equipMask): each job 0-5 (bit job) with its form after the
    class change, job + 6 (bit job + 8)."""
    m = 0
    for j in jobs:
        m |= 1 << j | 0x100 << j
    return m


# ---------------------------------------------------------------- jobs (Combatant.classId)
FIGHTER, THIEF, MONK, RED_MAGE, WHITE_MAGE, BLACK_MAGE = range(6)
ALL = bit(0, 1, 2, 3, 4, 5)

# cp 2 Game.jobBaseStats, read by Game.readRecord: 10 bytes per job (12 jobs):
# maxHp, speed, attack, defense, magic, resist, attackBase, defenseBase, magicBase, skillMaxUses[0]
START_STATS = [
    (35, 10, 6, 3, 8, 3, 10, 45, 10, 0),   # 0 Fighter
    (30, 7, 9, 3, 6, 4, 14, 55, 10, 0),    # 1 Thief
    (33, 9, 7, 3, 8, 3, 10, 50, 10, 0),    # 2 (unused job)
    (28, 6, 7, 6, 6, 6, 8, 45, 15, 1),     # 3 (unused job)
    (25, 4, 5, 8, 5, 8, 6, 45, 20, 2),     # 4 White Mage
    (22, 3, 6, 9, 4, 8, 6, 45, 20, 2),     # 5 Black Mage
]
START_STATS += START_STATS                 # 6-11: the jobs after the class change

# ---------------------------------------------------------------- skills: cp 3 -> Game.skillTable
# columns: 0 where (0 field and battle, 1 field only, 2 battle only), 1 target (1 all enemies,
# 2 one enemy, 4 the caster, 8 all members, 0x10 one member), 2 power / status bits,
# 3 element, 4 effect kind (Renderer.evaluateSkill / applyItemEffect, PartyScreen.applySkill:
# 1 damage, 7 heal, 8 cure status ...), 5 "mg" effect sheet, 6 its animation, 7 effect flags,
# 8 hit bonus, 9 jobs that may learn it (bit()), 10 price in the spell shop.
# Spell id s has level (s - 1) % 32 / 4; 1-32 white, 33-64 black; 91-93 are items 1-3.
SKILLS = {
    1: (0, 0x10, 16, 0, 7, 4, 0, 0, 0, bit(WHITE_MAGE, RED_MAGE), 100),     # Cure
    2: (0, 0x10, 4, 0, 8, 4, 8, 0, 0, bit(WHITE_MAGE, RED_MAGE), 80),       # Poisona
    5: (0, 0x08, 14, 0, 7, 4, 1, 0, 0, bit(WHITE_MAGE), 300),               # Cura
    18: (0, 0x10, 1, 0, 8, 4, 8, 0, 0, bit(WHITE_MAGE), 250),               # Life (revives, 1 HP)
    33: (2, 0x02, 14, 1, 1, 1, 1, 0, 0, bit(BLACK_MAGE, RED_MAGE), 100),    # Fire
    34: (2, 0x01, 8, 2, 1, 2, 2, 0, 0, bit(BLACK_MAGE), 150),               # Blizzard
    35: (2, 0x02, 16, 0, 3, 2, 12, 0, 80, bit(BLACK_MAGE), 120),            # Sleep (one enemy)
    37: (2, 0x02, 30, 4, 1, 3, 6, 0, 0, bit(BLACK_MAGE), 300),              # Thunder
    51: (1, 0x04, 0, 0, 0, 0, 0, 0, 0, bit(BLACK_MAGE), 0),                 # Return (field only)
    91: (0, 0x10, 30, 0, 7, 4, 0, 0, 0, 0, 0),                              # Potion
    92: (0, 0x10, 4, 0, 8, 4, 8, 0, 0, 0, 0),                               # Antidote
    93: (0, 0x10, 8, 0, 8, 4, 8, 0, 0, 0, 0),                               # Eye Drops
}
SKILL_ROWS = [SKILLS.get(i, ()) for i in range(94)]

# ---------------------------------------------------------------- items: cp 5 -> Game.itemTable
# Row = item id 0-105: 0 price (sold for half), 1 unused, 2 icon frame of Game.arrowSprite (255 none;
# the equipment list draws the icon of every worn piece, so each real item has one: SPRITES.md
# frames 0 sword, 1 dagger, 2 staff, 3 axe, 6 shield, 7 helmet, 8 armour, 11 potion, 12 star,
# 18 ring, 19 scroll).
PRICES = {1: 40, 2: 30, 3: 30, 4: 150, 5: 500, 6: 1200,
          8: 60, 9: 200, 10: 80, 11: 300,
          49: 80, 65: 50, 74: 30, 75: 150, 81: 200, 91: 400}
ICONS = {1: 11, 2: 11, 3: 11, 4: 12, 5: 12, 6: 12, 8: 1, 9: 0, 10: 2, 11: 3,
         49: 6, 65: 7, 74: 8, 75: 8, 81: 18, 89: 19, 91: 19}
ITEM_ROWS = [(PRICES.get(i, 0), 0, ICONS.get(i, 255)) for i in range(106)]

# cp 6 -> Game.weaponTable, weapons: row = item id - 7 (row 0 = no weapon), ids 7-47.
# 0 "w" weapon sheet, 1 hit mark size, 2 jobs (bit()), 3 power (+ speed / 2), 4 accuracy
# (+ attackBase), 5 skill used when used in battle (0 none), 6 / 7 bonus against enemy kinds.
WEAPONS = {7: (1, 0, ALL, 2, 0),
           8: (1, 1, ALL, 6, 10),                            # Dagger
           9: (0, 2, bit(FIGHTER, THIEF, RED_MAGE), 10, 10),  # Sword
           10: (2, 0, ALL, 4, 5),                            # Staff
           11: (3, 3, bit(FIGHTER), 14, 5)}                  # Axe
WEAPON_ROWS = [WEAPONS.get(i, ()) for i in range(7, 48)]

# cp 7 -> Game.armorTable, armour: row = item id - 48 (row 0 = nothing), ids 48-88; shields 49-64,
# helmets 65-73, body 74-80, accessories 81-88 (Game.countItems).
# 0 jobs (bit()), 1 defense, 2 evasion lost, 3 skill used when used in battle, 4 element guard.
ARMOUR = {49: (bit(FIGHTER, THIEF, RED_MAGE), 2, 2, 0, 0),   # Buckler
          65: (ALL, 1, 0, 0, 0),                             # Cap
          74: (ALL, 1, 0, 0, 0),                             # Clothes
          75: (bit(FIGHTER, THIEF, RED_MAGE), 4, 3, 0, 0),   # Leather Armour
          81: (ALL, 1, 0, 0, 0)}                             # Bracelet
ARMOUR_ROWS = [ARMOUR.get(i, ()) for i in range(48, 89)]

# ---------------------------------------------------------------- experience: cp 8 and cp 23
# Entry k = experience needed to reach level k + 2 (Renderer: exp >= expTable[level - 1]).
EXP = [int(15 * (lv ** 2.2)) for lv in range(1, 50)]

# ---------------------------------------------------------------- places
# cp 9 -> Game.zoneBounds {minX, minY, maxX, maxY} on the world: the last row containing the
# position names it (text 1097 + row); the last row also names the sea (tiles 61-65).
ZONES = [(0, 0, 255, 255), (255, 255, 255, 255)]
# cp 10 -> Game.mapInfo, one row per map id: 0 name (text 1097 + value), 1 floor (< 0 basement
# "%7 B%8" text 1127, > 0 "%7 %8F" text 1128, 0 the name alone).
PLACES = [(0, 0)] * 69
PLACES[1] = (2, 0)        # town: Riverton
PLACES[2] = (3, -1)       # dungeon: Old Cave B1
PLACES[28] = (3, -2)      # Old Cave B2
PLACES[18] = (3, -3)      # Old Cave B3
PLACES[10] = (3, -4)      # Old Cave B4
# cp 11 -> Game.servicePrices [level][type]: type 0 inn (rest), type 1 church (revive, per member).
SERVICES = [(10, 20), (20, 40), (40, 80), (80, 150), (150, 300), (300, 500), (500, 900)]
# cp 12 -> Game.shopWares[type][level]: item ids 0-4, column 5 = count. Types: 0 weapons (ids 7-47),
# 1 armour (48-88), 2 items, 3 white magic, 4 black magic (spell ids), 5 goods (level 1 once flag 10).
SHOPS = [
    [(8, 9, 10, 11, 0, 4)],
    [(49, 65, 74, 75, 81, 5)],
    [(1, 2, 3, 4, 5, 5)],
    [(1, 2, 5, 18, 0, 4)],
    [(33, 34, 35, 37, 0, 4)],
    [(1, 4, 6, 91, 0, 4), (1, 2, 3, 5, 6, 5)],
]

# ---------------------------------------------------------------- battles
# cp 15 -> Renderer.enemyKinds, enemy kinds (4 u8, 3 s16, 15 u8):
# 0 AI row (cp 16), 1 size (battle type 1: 0 big, 1 small), 2 "ms" sheet, 3 pose band, 4 exp,
# 5 gold, 6 hp, 7 level (255 never flees; others flee when level - 2 * lead level + d50 < 80;
# the party's escape needs level >> 4 + evasion > 0 on average), 8 first skill, 9 evasion,
# 10 defense, 11 hits, 12 accuracy, 13 power, 14 critical, 15 status element, 16 status dealt,
# 17 kind bits (8 undead), 18 status resistance, 19 weakness, 20 guards, 21 hit mark size.
ENEMIES = [
    (1, 0, 0, 0, 20, 5, 16, 100, 0, 5, 1, 1, 5, 4, 1, 0, 0, 0, 10, 0, 0, 1),      # 0 Goblin
    (1, 0, 1, 0, 32, 8, 24, 100, 0, 10, 2, 1, 10, 6, 2, 0, 0, 0, 10, 0, 0, 1),   # 1 Wolf
    (1, 0, 2, 0, 120, 100, 150, 255, 0, 10, 3, 2, 20, 8, 2, 0, 0, 0, 40, 0, 0, 2),  # 2 Guard
    (0, 0, 3, 0, 400, 500, 300, 255, 33, 15, 4, 2, 30, 12, 3, 0, 0, 0, 60, 0, 0, 3),  # 3 Master
    (1, 0, 4, 0, 26, 7, 20, 100, 0, 8, 1, 1, 8, 5, 1, 0, 4, 0, 10, 0, 0, 1),     # 4 Viper: poison
    (1, 0, 5, 0, 22, 6, 14, 100, 0, 15, 1, 1, 10, 4, 1, 0, 8, 0, 10, 0, 0, 1),   # 5 Bat: blindness
]
# cp 16 -> Renderer.enemyAiTable, AI rows (16 u8): 0 spell chance (of 128), 1 special chance,
# 2-9 spells in turn (255 ends), 10 unused, 11-14 specials (255 ends). The last row (and any row
# index past it) only attacks.
AI = [
    (40, 0, 33, 255, 255, 255, 255, 255, 255, 255, 0, 255, 255, 255, 255, 0),
    (0, 0, 255, 255, 255, 255, 255, 255, 255, 255, 0, 255, 255, 255, 255, 0),
]


def battle(kind, no_escape, surprise, groups):
    """Game.battleRecords record (15 bytes): 0 layout type (0: 9 places, 1: 8, 2: 4, 3 and 4: one),
    1 no escape (1), 2 lowers the party's first-strike roll, then 4 x (enemy kind or 255, min, max)."""
    groups = list(groups) + [(255, 0, 0)] * (4 - len(groups))
    return u8(kind, no_escape, surprise, *[v for g in groups for v in g])


BATTLES = [
    battle(2, 0, 0, [(0, 1, 3)]),                # 0 world: goblins
    battle(3, 1, 0, [(2, 1, 1)]),                # 1 dungeon guard (scripted)
    battle(2, 0, 0, [(0, 1, 2), (1, 1, 1)]),     # 2 world: goblins and a wolf
    battle(2, 0, 0, [(1, 1, 2)]),                # 3 dungeon: wolves
    battle(2, 0, 0, [(1, 1, 1), (0, 1, 2)]),     # 4 dungeon: a wolf and goblins
    battle(2, 0, 0, [(4, 1, 2), (0, 1, 1)]),     # 5 world: vipers and a goblin
    battle(2, 0, 0, [(5, 1, 3)]),                # 6 dungeon: bats
]
FINAL_BATTLE = battle(3, 1, 0, [(3, 1, 1)])      # 123: the master; winning it runs the ending
BATTLES += [BATTLES[0]] * (123 - len(BATTLES)) + [FINAL_BATTLE]

# cp 1 -> Game.encounterTable: 8 battle ids per encounter zone (67 zones). The world's zone is
# (x - 1) / 32 + (y / 32) * 8, 64-65 rivers, 66 the sea; other maps give their zone in the header.
WORLD_ZONE = [0, 0, 5, 2, 0, 2, 5, 2]
DUNGEON_ZONE = [3, 6, 4, 3, 4, 6, 4, 3]
ZONE_BATTLES = [WORLD_ZONE] * 67
ZONE_BATTLES[1] = DUNGEON_ZONE
RIVER_ZONE = [3, 2, 3, 2, 3, 2, 3, 2]
ZONE_BATTLES[64] = ZONE_BATTLES[65] = RIVER_ZONE

# cp 21 -> Renderer.encounterGroups / encounterWeights per layout type: the places of the target
# cursor in up/down order and in left/right order (u8 count, then count x (u8, u8)).
LAYOUT_PLACES = [9, 8, 4, 1, 1]

# cp 22 -> Renderer.animTable, battle backgrounds by terrain (getTerrainType on the world,
# the map header elsewhere): "bg" sheet, frame, palette (Sprite.palette).
BACKGROUNDS = [
    (0, 0, 0),   # 0 grass
    (0, 0, 1),   # 1 forest
    (0, 0, 2),   # 2 river
    (1, 0, 0),   # 3 cave (the dungeon, scripted battles)
    (0, 0, 3),   # 4 hills
    (2, 0, 0),   # 5 desert
    (0, 0, 2),   # 6 sea
    (3, 0, 0),   # 7 castle
]

# cp 4 -> Renderer.levelTable [job % 6][level - 1][14]: columns 0-5 raise max HP by 20-24 and
# stats 1-5 at that level (else a 1 in 8 chance), columns 13 - g add uses to spell level g + 1
# (jobs 3 and up). cp 20 -> Renderer.growthTable [job][2]: attackBase and magicBase per level.
GROWTH = [(2, 1), (3, 1), (2, 1), (1, 2), (1, 2), (1, 2)] * 2


def level_rows(job):
    rows = []
    for lv in range(1, 50):
        r = [0] * 14
        r[0] = 1 if (job in (FIGHTER, MONK) and lv % 2 == 0) or lv % 4 == 0 else 0
        r[1 + lv % 5] = 1
        if job >= 3:
            for g in range(8):
                if lv >= 3 * g + 1:
                    r[13 - g] = 1
        rows.append(r)
    return rows


# ---------------------------------------------------------------- the world's tables
# (positions from WORLD.md: world map 0 32x32, town map 1, dungeon map 2)
# World entrances of the town and the dungeon (world.py places them); cp 26 ->
# BattleMenu.overviewMarkers: their overview map markers (x, y).
TOWN_AT = (8, 10)
DUNGEON_AT = (18, 19)
MARKERS = [TOWN_AT, DUNGEON_AT]
# cp 27 -> BattleMenu.riverBattleAreas: world rectangles (x0, y0, x1, y1) where river tiles fight
# on background 3. None.
RIVER_AREAS = []
# cp 28 -> chests (chestMap, chestX, chestY, chestItem, chestCount): s8 map, s8 x,
# s8 y, s16 item (ids above 105: gold), s16 count (-1 / -2: 45000 / 65000 gold). Row = chest
# flag (PartySet.itemsTaken).
CHESTS = [(1, 4, 3, 1, 2), (2, 12, 3, 200, 150)]
# cp 29 -> BattleMenu.outsideTile: tile for empty cells and outside each map (69 maps).
DEFAULT_TILES = [61, 40, 32] + [0] * 66
DEFAULT_TILES[10] = DEFAULT_TILES[18] = DEFAULT_TILES[28] = 32   # Old Cave B4, B3, B2: wall

# ---------------------------------------------------------------- the start save ("ss" entry 0)
START_POSITION = (8, 11, 0)     # world x, y, facing (WORLD.md: below the town gate)
START_TILE = 38                 # PartySet.tileUnderPlayer: the world tile under the party (the road)
PARTY = [
    # name, job, weapon id, head id, body id, shield id, accessory id, spells by level (0 = level 1)
    ('Aldo', FIGHTER, 9, 65, 74, 49, 48, {}),
    ('Bree', THIEF, 8, 48, 74, 48, 48, {}),
    # One use of level 5 for the revive spell of the shop (Life, 0x12)
    ('Cole', WHITE_MAGE, 10, 48, 74, 48, 48, {0: (1, 2), 4: ()}),
    # Return (0x33, level 5, one use): the party menu's return warp (BattleMenu global script 4)
    ('Dara', BLACK_MAGE, 10, 48, 74, 48, 48, {0: (33, 34), 4: (51,)}),
]
START_ITEMS = [(1, 5), (2, 2), (4, 1), (5, 1)]
START_GOLD = 300


def member_record(name, job, weapon, head, body, hand, foot, spells):
    hp, speed, attack, defense, magic, resist, att_base, def_base, mag_base, uses = START_STATS[job]
    out = s32(-1) + s16(job) + u8(0, 1) + s32(0) + s16(hp, hp)
    out += u8(len(name)) + name.encode('iso-8859-1')
    for level in range(8):
        ids = list(spells.get(level, ())) + [0, 0, 0]
        n = uses if level == 0 else 1 if level in spells else 0
        out += u8(n, n, *ids[:3])
    out += u8(speed, attack, defense, magic, resist) + s16(att_base, def_base, mag_base)
    out += u8(weapon - 7, head - 48, body - 48, hand - 48, foot - 48)
    return out


def start_record():
    """PartySet as Game.saveSlot writes it (the field order of Game.saveSlot)."""
    out = b''.join(member_record(*m) for m in PARTY)
    items = START_ITEMS + [(0, 0)] * (88 - len(START_ITEMS))
    out += b''.join(u8(i, c) for i, c in items)
    out += u8(*[0] * 20)                                   # key items
    out += u8(START_TILE) + s32(START_GOLD, 0, 0)          # tileUnderPlayer, gold, playTime, steps
    out += u8(0, *START_POSITION)                          # mapId, position
    out += u8(0, 0) + u8(0, 0, 0) + u8(0, 0, 0) + u8(0)    # mapPos, ship, airship, vehicle
    out += bytes(256) + bytes(256)                         # flags, itemsTaken
    out += u8(0, 0) + s16(*[0] * 36) + u8(-1)              # rank, sub, stack, stackTop
    return out


def main():
    cp = {
        0: b''.join(BATTLES),
        1: u8(*[b for z in ZONE_BATTLES for b in z]),
        2: u8(*[v for r in START_STATS for v in r]),
        3: table(SKILL_ROWS, 11),
        4: u8(*[v for job in range(6) for r in level_rows(job) for v in r]),
        5: table(ITEM_ROWS, 3),
        6: table(WEAPON_ROWS, 8),
        7: table(ARMOUR_ROWS, 5),
        8: struct.pack('>H', len(EXP)) + s32(*EXP),
        9: table(ZONES, 4),
        10: table(PLACES, 2),
        11: table(SERVICES, 2),
        12: b''.join(table(levels, 6) for levels in SHOPS),
        15: counted(ENEMIES, 'BBBBhhh' + 'B' * 15),
        16: counted(AI, 'B' * 16),
        20: u8(*[v for r in GROWTH for v in r]),
        21: b''.join(u8(n, *[v for p in range(n) for v in (p, p)]) for n in LAYOUT_PLACES),
        22: counted(BACKGROUNDS, 'BBB'),
        23: struct.pack('>H', len(EXP)) + s32(*EXP),
        26: counted(MARKERS, 'BB'),
        27: counted(RIVER_AREAS, 'BBBB'),
        28: counted(CHESTS, 'bbbhh'),
        29: counted([(t,) for t in DEFAULT_TILES], 'B'),
    }
    for i in range(30):
        cp.setdefault(i, b'')
    write_archive('cp', FRAME_TABLE, cp)
    record = start_record()
    assert len(record) == 1101 + sum(len(m[0]) for m in PARTY), len(record)
    write_archive('ss', GRID_STEP_TABLE, {0: record})


if __name__ == '__main__':
    main()
