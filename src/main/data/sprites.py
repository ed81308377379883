#!/usr/bin/env python3
"""Writes the sprite archives c, ch, w, ms, bg, np and mg into ../resources.

Every sprite is two archive entries (layout in SPRITES.md): a PNG image and a tables entry
(frames, animations, palettes). The pictures are plain shapes drawn here: stick figures, boxes,
arrows, rings. SPRITES.md says which entry is what and which frames and animations the game's
code draws. Run: python3 sprites.py (no packages needed).
"""
import math
import os
import struct
import zlib

from core import OUT, write_archive

# File tables: Game.java's arrays passed to DataReader.open with each prefix.
SLOT_TABLE = [0, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 27, 28]           # "c"
COL_OFFSET_TABLE = [0, 5, 9, 13, 17, 20, 24, 29, 33, 37, 41, 44, 47, 48]           # "ch"
HIT_BOX_TABLE = [0, 7, 13, 19, 24, 25, 26]                                          # "w"
ROW_OFFSET_TABLE = [0, 9, 17, 25, 33, 39, 46, 53, 59, 67, 75, 83, 91, 97, 105, 107,
                    108, 109, 110, 111, 112, 113, 114, 115, 116]                    # "ms"
WRAP_LIMIT_TABLE = [0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 19, 20, 21, 22, 23,
                    24, 25, 26, 27, 28]                                             # "bg"
STAGE_OFFSET_TABLE = [0, 9, 19, 29, 38, 50, 58]                                   # "np"
DIRTY_FLAG = [0, 1, 2, 3, 4, 9, 17, 18, 20, 21, 24, 25, 27, 28, 29, 31, 33, 34, 35, 36,
              37, 38, 39, 42, 43, 44, 45, 46, 48, 50, 51, 52, 54, 55, 56, 57, 58, 59, 60,
              61, 62, 66, 67, 68, 71, 74, 75, 76, 77, 78, 79, 80]                   # "mg"

BLACK, WHITE = (0, 0, 0), (255, 255, 255)
SKIN, HAIR = (240, 196, 150), (110, 70, 30)
GREY, DARK_GREY, LIGHT_GREY = (150, 150, 150), (90, 90, 90), (210, 210, 210)


def dark(c, k=0.6):
    return tuple(int(v * k) for v in c)


def light(c, k=0.5):
    return tuple(int(v + (255 - v) * k) for v in c)


# ---------------------------------------------------------------- pictures

class Img:
    """A small RGB picture; None is transparent."""

    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[None] * w for _ in range(h)]

    def set(self, x, y, c):
        x, y = int(round(x)), int(round(y))
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c
        return self

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)
        return self

    def box(self, x, y, w, h, c):
        for i in range(x, x + w):
            self.set(i, y, c)
            self.set(i, y + h - 1, c)
        for j in range(y, y + h):
            self.set(x, j, c)
            self.set(x + w - 1, j, c)
        return self

    def line(self, x0, y0, x1, y1, c, width=1):
        n = int(max(abs(x1 - x0), abs(y1 - y0))) + 1
        for k in range(n + 1):
            x = x0 + (x1 - x0) * k / n
            y = y0 + (y1 - y0) * k / n
            for d in range(width):
                self.set(x + (d if abs(y1 - y0) > abs(x1 - x0) else 0),
                         y + (0 if abs(y1 - y0) > abs(x1 - x0) else d), c)
        return self

    def disc(self, cx, cy, r, c):
        for j in range(self.h):
            for i in range(self.w):
                if (i + 0.5 - cx) ** 2 + (j + 0.5 - cy) ** 2 <= r * r:
                    self.px[j][i] = c
        return self

    def ring(self, cx, cy, r, c, width=1.5):
        for j in range(self.h):
            for i in range(self.w):
                d = math.hypot(i + 0.5 - cx, j + 0.5 - cy)
                if r - width <= d <= r:
                    self.px[j][i] = c
        return self

    def poly(self, pts, c):
        for j in range(self.h):
            for i in range(self.w):
                x, y, inside = i + 0.5, j + 0.5, False
                for k in range(len(pts)):
                    (ax, ay), (bx, by) = pts[k], pts[k - 1]
                    if (ay > y) != (by > y) and x < ax + (y - ay) * (bx - ax) / (by - ay):
                        inside = not inside
                if inside:
                    self.px[j][i] = c
        return self

    def blit(self, other, x, y):
        for j in range(other.h):
            for i in range(other.w):
                if other.px[j][i] is not None:
                    self.set(x + i, y + j, other.px[j][i])
        return self

    def flipped(self):
        out = Img(self.w, self.h)
        out.px = [row[::-1] for row in self.px]
        return out

    def shifted(self, dx, dy):
        return Img(self.w, self.h).blit(self, dx, dy)

    def mapped(self, f):
        out = Img(self.w, self.h)
        out.px = [[None if c is None else f(c) for c in row] for row in self.px]
        return out

    def outlined(self, c=BLACK):
        """Puts a line of colour c round every drawn shape so it shows on any ground."""
        out = Img(self.w, self.h).blit(self, 0, 0)
        for j in range(self.h):
            for i in range(self.w):
                if self.px[j][i] is None and any(
                        0 <= i + a < self.w and 0 <= j + b < self.h and self.px[j + b][i + a] is not None
                        and self.px[j + b][i + a] != c
                        for a, b in ((1, 0), (-1, 0), (0, 1), (0, -1))):
                    out.px[j][i] = c
        return out

    def key(self):
        return tuple(tuple(row) for row in self.px)


def grey(c):
    v = (c[0] * 3 + c[1] * 6 + c[2]) // 10
    return (v, v, v)


# ---------------------------------------------------------------- PNG and tables

def png(img):
    """Indexed PNG (colour 0 transparent) written with zlib and struct only."""
    colours = [None]
    index = {None: 0}
    rows = b''
    for row in img.px:
        line = bytearray([0])
        for c in row:
            if c not in index:
                index[c] = len(colours)
                colours.append(c)
            line.append(index[c])
        rows += bytes(line)
    if len(colours) > 256:
        raise ValueError('too many colours')

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)

    plte = b''.join(bytes(c) if c else b'\0\0\0' for c in colours)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', img.w, img.h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


class Sheet:
    """Frames (pictures with anchors), animations and palettes of one sprite."""

    def __init__(self, poses=1, width=256):
        self.poses, self.width = poses, width
        self.pics = []        # one list of pose pictures per distinct rectangle
        self.known = {}
        self.frames = []      # (picture index, anchor x, anchor y)
        self.anims = {}
        self.colours, self.palettes = [], []

    def picture(self, pic):
        """Index of the rectangle holding pic (a picture, or one picture per pose)."""
        pics = pic if isinstance(pic, list) else [pic] * self.poses
        key = tuple(p.key() for p in pics)
        if key not in self.known:
            self.known[key] = len(self.pics)
            self.pics.append(pics)
        return self.known[key]

    def add(self, pic, ax=0, ay=0):
        """Adds a frame at the end and returns its number."""
        self.frames.append((self.picture(pic), ax, ay))
        return len(self.frames) - 1

    def put(self, n, pic, ax=0, ay=0):
        """Makes frame n this picture (frames not yet given show frame 0)."""
        while len(self.frames) <= n:
            self.frames.append(None)
        self.frames[n] = (self.picture(pic), ax, ay)
        return n

    def anim(self, n, steps):
        """steps: (frame, ticks) or (frame, ticks, dx, dy)."""
        self.anims[n] = [tuple(s) + (0, 0) * (len(s) == 2) for s in steps]

    def palette(self, colours, *palettes):
        self.colours, self.palettes = list(colours), [list(p) for p in palettes]

    def build(self):
        """Returns (image entry, tables entry)."""
        # Shelf packing of the distinct rectangles into band 0.
        places, x, y, shelf = [], 0, 0, 0
        for pics in self.pics:
            w, h = pics[0].w, pics[0].h
            if x + w > self.width and x > 0:
                x, y, shelf = 0, y + shelf, 0
            places.append((x, y, w, h))
            x, shelf = x + w, max(shelf, h)
        band_w = max([p[0] + p[2] for p in places] + [1])
        band_h = y + shelf or 1
        image = Img(band_w, band_h * self.poses)
        for pics, (px, py, w, h) in zip(self.pics, places):
            for pose, pic in enumerate(pics):
                image.blit(pic, px, py + pose * band_h)
        frames = [f if f is not None else self.frames[0] for f in self.frames]
        t = struct.pack('>BB', self.poses, len(frames))
        for pic, ax, ay in frames:
            t += struct.pack('>6h', *(places[pic] + (ax, ay)))
        count = max(self.anims) + 1 if self.anims else 0
        t += struct.pack('>B', count)
        for a in range(count):
            steps = self.anims.get(a, [])
            t += struct.pack('>B', len(steps))
            for f, ticks, dx, dy in steps:
                t += struct.pack('>BBhh', f, ticks, dx, dy)
        t += struct.pack('>BB', len(self.palettes), len(self.colours))
        for c in self.colours + [c for p in self.palettes for c in p]:
            t += bytes(c)
        assert len(frames) < 256 and count < 256
        return png(image), t


# ---------------------------------------------------------------- figures

JOBS = [  # body colour, hair (or hood) colour, what the battle figure holds; CONTENT.md's jobs
    ((200, 40, 40), (110, 70, 30), 'sword'),      # 0 Fighter
    ((40, 160, 60), (60, 40, 20), 'dagger'),      # 1 Thief
    ((240, 140, 30), (30, 30, 30), 'fist'),       # 2 (no member)
    ((50, 90, 220), (230, 200, 80), 'staff'),     # 3 (no member)
    ((235, 235, 225), (200, 60, 60), 'rod'),      # 4 White Mage
    ((70, 60, 150), (40, 30, 90), 'staff'),       # 5 Black Mage
]
# Jobs 6-11 (after the class change): the same in lighter clothes with golden hair.
JOBS += [(light(body, 0.3), (240, 200, 40), held) for body, hair, held in JOBS]
# Field and battle flashes of the lead / members (Sprite.palette 0-4): dark, red, green, blue, white.
FLASHES = [(60, 60, 60), (230, 30, 30), (40, 200, 40), (40, 80, 240), (255, 255, 255)]


def field_figure(body, hair, facing, step, hat=None, robe=False, pole=None):
    """16x16 walker seen from above-front; facing 0 down, 1 left, 2 up, 3 right."""
    if facing == 3:
        return field_figure(body, hair, 1, step, hat, robe, pole).flipped()
    im = Img(16, 16)
    legs = dark(body)
    if robe:
        im.poly([(5, 8), (11, 8), (12, 15), (4, 15)], body)
    else:
        spread = 1 if step else 0
        if facing == 1:
            im.line(7, 12, 6 - 2 * spread, 15, legs).line(9, 12, 9 + 2 * spread, 15, legs)
        else:
            im.rect(6 - spread, 12, 2, 4 - spread, legs).rect(8 + spread, 12, 2, 4 - spread, legs)
    im.rect(5, 7, 6, 6, body)
    arm = 1 if step else 0
    if facing == 1:
        im.rect(6, 8 + arm, 2, 4, legs)
    else:
        im.rect(4, 8 + arm, 1, 4, legs).rect(11, 9 - arm, 1, 4, legs)
    im.disc(8, 4, 3.6, SKIN)
    if facing == 0:
        im.rect(5, 1, 6, 2, hair).set(6, 4, BLACK)
        im.set(9, 4, BLACK)
    elif facing == 2:
        im.disc(8, 4, 3.6, hair)
    else:
        im.rect(5, 1, 6, 2, hair).rect(9, 2, 3, 4, hair).set(6, 4, BLACK)
    if hat:
        im.rect(4, 1, 8, 2, hat).rect(6, 0, 4, 1, hat)
    if pole:
        im.line(13 if facing != 1 else 3, 1, 13 if facing != 1 else 3, 15, pole)
    return im.outlined()


def battle_figure(body, hair, held, pose):
    """24x24 fighter facing left (the enemies stand on the left)."""
    im = Img(24, 24)
    limb = dark(body)
    y = {'kneel': 5, 'ko': 0, 'cheer': -1, 'jump': -2}.get(pose, 0)
    if pose == 'ko':
        im.rect(7, 17, 11, 5, body).line(18, 18, 22, 18, limb, 2).line(18, 21, 22, 22, limb, 2)
        im.disc(4.5, 19.5, 3.5, SKIN).rect(2, 16, 4, 2, hair)
        return im.outlined()
    # legs
    if pose in ('walk1', 'jump'):
        im.line(11, 17 + y, 8, 23 + y, limb, 2).line(14, 17 + y, 16, 23 + y, limb, 2)
    elif pose == 'kneel':
        im.line(11, 17 + y, 8, 19 + y, limb, 2).line(14, 17 + y, 17, 19 + y, limb, 2)
    elif pose == 'defend':
        im.line(11, 17, 7, 23, limb, 2).line(14, 17, 17, 23, limb, 2)
    else:
        im.line(11, 17 + y, 10, 23 + y, limb, 2).line(14, 17 + y, 15, 23 + y, limb, 2)
    im.rect(9, 10 + y, 7, 8, body)
    # back arm, head, front arm and what the hand holds
    hands = {'ready': (4, 11), 'swing1': (8, 3), 'swing2': (3, 15), 'item': (4, 12), 'cast': (6, 4),
             'cheer': (7, 3), 'defend': (6, 12)}.get(pose, (7, 17))
    if pose in ('cast', 'cheer'):
        im.line(15, 11 + y, 18, 3 + y, limb, 2)
    else:
        im.line(15, 11 + y, 17, 16 + y, limb, 2)
    im.disc(12, 6 + y, 4.2, SKIN).rect(9, 1 + y, 7, 3, hair).rect(13, 2 + y, 3, 5, hair).set(10, 6 + y, BLACK)
    hx, hy = hands[0], hands[1] + y
    im.line(10, 11 + y, hx, hy, limb, 2)
    if pose == 'defend':
        im.rect(3, 9, 4, 9, LIGHT_GREY)
    elif pose == 'item':
        im.rect(hx - 3, hy - 2, 3, 3, (250, 230, 60))
    elif pose == 'cast':
        im.set(hx, hy - 2, WHITE).set(hx - 1, hy - 1, WHITE).set(hx + 1, hy - 1, WHITE)
    elif held != 'fist' and pose != 'kneel':
        tip = {'ready': (hx - 7, hy - 2), 'swing1': (hx - 2, hy - 3), 'swing2': (hx - 3, hy + 5)}.get(
            pose, (hx - 2, hy - 7))
        length = {'sword': 1.0, 'dagger': 0.5, 'staff': 1.4, 'rod': 1.1}[held]
        tx, ty = hx + (tip[0] - hx) * length, hy + (tip[1] - hy) * length
        im.line(hx, hy, tx, ty, LIGHT_GREY if held in ('sword', 'dagger') else (150, 100, 50), 1)
        if held in ('staff', 'rod'):
            im.disc(tx + 0.5, ty + 0.5, 1.6, (250, 230, 60) if held == 'rod' else (120, 220, 255))
    return im.outlined()


def rest_figure(body, hair, kind):
    """24x16 lead member resting: 0 sitting, 1 lying, 2 asleep under a blanket."""
    im = Img(24, 16)
    if kind == 0:
        im.rect(10, 6, 6, 6, body).rect(10, 12, 9, 3, dark(body)).disc(13, 3.5, 3.4, SKIN).rect(10, 0, 7, 2, hair)
    else:
        im.rect(7, 8, 11, 5, body).rect(18, 9, 4, 3, dark(body)).disc(4.5, 9.5, 3.5, SKIN).rect(2, 6, 3, 7, hair)
        if kind == 2:
            im.rect(6, 7, 17, 7, (90, 120, 200)).set(8, 3, WHITE).set(10, 1, WHITE).set(12, 0, WHITE)
    return im.outlined()


def party_sheet(job):
    body, hair, held = JOBS[job]
    s = Sheet()
    # Frames 0-3 and anims 0-7: walking by facing (0 down, 1 left, 2 up, 3 right), ticks 0/1.
    for d in range(4):
        s.put(d, field_figure(body, hair, d, 0))
    walk = [s.add(field_figure(body, hair, d, 1)) for d in range(4)]
    for d in range(4):
        s.anim(d, [(d, 1), (walk[d], 1)])
        s.anim(4 + d, [(d, 1), (walk[d], 1)])
    pics = {p: battle_figure(body, hair, held, p) for p in (
        'stand', 'kneel', 'ko', 'ready', 'walk1', 'defend', 'swing1', 'swing2', 'jump', 'cast', 'item', 'cheer')}
    pics['stone'] = pics['stand'].mapped(grey)
    pics['walk_r'] = pics['walk1'].flipped()
    pics['stand_r'] = pics['stand'].flipped()
    pics['cast2'] = pics['cast'].shifted(0, 1)
    # Frames 17-19: resting frames of the camp items (drawRestSprite); anchor: tile centre top.
    for k in range(3):
        s.put(17 + k, rest_figure(body, hair, k), 12, 0)
        s.anim(17 + k, [(17 + k, 1)])
    # Battle poses: anim 30 + Renderer flag, frame n = first frame of anim n.
    first = {30: 'stand', 31: 'kneel', 32: 'ko', 33: 'ready', 34: 'walk1', 35: 'walk_r', 36: 'defend',
             37: 'swing1', 38: 'jump', 39: 'cast', 40: 'item', 41: 'cheer', 42: 'stone'}
    for n, p in first.items():
        s.put(n, pics[p])
    s.put(9, pics['stand'])
    stand, swing2, cast2 = s.add(pics['stand']), s.add(pics['swing2']), s.add(pics['cast2'])
    stand_r = s.add(pics['stand_r'])
    s.anim(9, [(9, 8)])                                    # wave pose (drawAnimated)
    s.anim(30, [(30, 8)])
    s.anim(31, [(31, 8)])
    s.anim(32, [(32, 8)])
    s.anim(33, [(33, 8)])
    s.anim(34, [(34, 1), (stand, 1)])                      # steps forward, ticks = animFrames
    s.anim(35, [(35, 1), (stand_r, 1)])                    # walks back
    s.anim(36, [(36, 8), (36, 8, 1, 0)])                   # guarding, from frameCounter
    s.anim(37, [(37, 3), (swing2, 5), (stand, 2)])         # attack, animFrames 0..8
    s.anim(38, [(38, 2), (38, 3, 0, -4), (38, 3, 0, -2), (stand, 2)])
    s.anim(39, [(39, 4), (cast2, 4)])                      # casting, from frameCounter
    s.anim(40, [(40, 10)])                                 # using an item
    s.anim(41, [(41, 6), (41, 6, 0, -2)])                  # victory / can equip
    s.anim(42, [(42, 8)])                                  # petrified
    for n in range(43):                                    # the rest: standing in the field
        if n not in s.anims:
            s.put(n, field_figure(body, hair, 0, 0))
            s.anim(n, [(n, 1), (walk[0], 1)])
    s.palette([body, dark(body), SKIN, hair],
              *[[f, dark(f, 0.8), light(f, 0.6), dark(f)] for f in FLASHES])
    return s.build()


def frog_sheet(job):
    """The transformed lead (secondSprite): a frog in the job's colour, anims 0-3 by facing."""
    body = JOBS[job][0]
    s = Sheet()
    pics = []
    for d in range(4):
        for squash in (0, 1):
            im = Img(16, 16).disc(8, 10 + squash, 6 - squash * 0.5, (60, 170, 60)).rect(5, 12, 6, 2, body)
            if d != 2:
                look = (d == 3) - (d == 1)
                im.disc(5, 5 + squash, 2, WHITE).disc(11, 5 + squash, 2, WHITE)
                im.set(5 + look, 5 + squash, BLACK).set(11 + look, 5 + squash, BLACK)
            pics.append(im.outlined())
    for d in range(4):
        s.put(d, pics[2 * d])
    for d in range(4):
        s.anim(d, [(d, 1), (s.add(pics[2 * d + 1]), 1)])
    return s.build()


# ---------------------------------------------------------------- "c": UI sprites

def arrow(direction, w, h, c, out=True):
    """Solid triangle pointing up, down, left or right in a w x h box."""
    pts = {'up': [(0, h), (w / 2, 0), (w, h)], 'down': [(0, 0), (w, 0), (w / 2, h)],
           'left': [(w, 0), (w, h), (0, h / 2)], 'right': [(0, 0), (w, h / 2), (0, h)]}[direction]
    im = Img(w + 2, h + 2).poly([(x + 1, y + 1) for x, y in pts], c)
    return im.outlined() if out else im


def icon(kind):
    """10x10 item and skill icons (Game.itemTable[id][2] and the magic icons 13/14)."""
    im = Img(10, 10)
    steel, wood, gold = LIGHT_GREY, (150, 95, 45), (240, 200, 40)
    if kind == 'sword':
        im.line(2, 7, 8, 1, steel, 2).line(1, 6, 4, 9, gold).set(1, 8, wood)
    elif kind == 'dagger':
        im.line(3, 6, 7, 2, steel, 2).line(2, 5, 5, 8, gold)
    elif kind == 'staff':
        im.line(2, 8, 7, 3, wood, 2).disc(7.5, 2.5, 2, (120, 220, 255))
    elif kind == 'axe':
        im.line(2, 8, 6, 2, wood, 2).poly([(5, 1), (9, 2), (8, 6)], steel)
    elif kind == 'shield':
        im.poly([(1, 1), (8, 1), (8, 5), (4.5, 9), (1, 5)], (60, 100, 220)).line(4, 2, 4, 7, gold)
    elif kind == 'helmet':
        im.disc(5, 6, 4, steel).rect(1, 6, 8, 3, None).rect(1, 6, 8, 2, DARK_GREY)
    elif kind == 'armour':
        im.rect(2, 2, 6, 7, (60, 120, 200)).rect(0, 2, 2, 3, (60, 120, 200)).rect(8, 2, 2, 3, (60, 120, 200))
    elif kind == 'gloves':
        im.rect(2, 3, 6, 6, (170, 110, 60)).rect(2, 1, 2, 2, (170, 110, 60)).rect(5, 1, 3, 2, (170, 110, 60))
    elif kind == 'boots':
        im.rect(2, 1, 4, 7, (120, 70, 40)).rect(2, 6, 7, 3, (120, 70, 40))
    elif kind == 'potion':
        im.rect(4, 1, 2, 2, wood).disc(5, 6, 3.5, (80, 160, 255))
    elif kind == 'star':
        im.poly([(5, 0), (6.5, 4), (10, 4), (7, 6.5), (8, 10), (5, 7.5), (2, 10), (3, 6.5), (0, 4), (3.5, 4)], gold)
    elif kind == 'white':
        im.disc(5, 5, 4, WHITE).disc(5, 5, 2, (150, 220, 255))
    elif kind == 'black':
        im.disc(5, 5, 4, (200, 40, 40)).disc(5, 5, 2, (60, 0, 80))
    elif kind == 'key':
        im.ring(3.5, 3.5, 3, gold).line(5, 5, 9, 9, gold, 2)
    elif kind == 'ring':
        im.ring(5, 6, 3.5, gold).disc(5, 2, 1.5, (220, 40, 200))
    elif kind == 'scroll':
        im.rect(1, 2, 8, 6, (240, 230, 190)).rect(1, 1, 1, 8, wood).rect(8, 1, 1, 8, wood)
    return Img(12, 12).blit(im, 1, 1).outlined()


ICONS = {0: 'sword', 1: 'dagger', 2: 'staff', 3: 'axe', 6: 'shield', 7: 'helmet', 8: 'armour',
         9: 'gloves', 10: 'boots', 11: 'potion', 12: 'star', 13: 'white', 14: 'black', 17: 'key',
         18: 'ring', 19: 'scroll'}


def arrow_sheet():
    """Game.arrowSprite (c 4/5): icons and arrows, anchors top-left."""
    s = Sheet()
    yellow, pressed = (250, 220, 60), (255, 140, 0)
    arrows = {4: ('up', 8, 6, pressed), 5: ('down', 8, 6, pressed), 15: ('down', 8, 6, yellow),
              16: ('up', 8, 6, yellow), 20: ('left', 6, 8, yellow), 21: ('right', 6, 8, yellow),
              22: ('left', 6, 8, yellow), 23: ('right', 6, 8, yellow), 24: ('up', 8, 7, (60, 220, 60)),
              25: ('down', 8, 7, (240, 60, 60)), 26: ('down', 6, 3, yellow), 27: ('up', 6, 3, yellow)}
    for n in range(28):
        if n in arrows:
            d, w, h, c = arrows[n]
            s.put(n, arrow(d, w, h, c))
        else:
            s.put(n, icon(ICONS[n]))
    return s.build()


def cursor_sheet():
    """Game.cursorSprite (c 0/1): 0 the menu pointer, 1 the battle target pointer."""
    s = Sheet()
    hand = Img(12, 10).poly([(1, 1), (11, 5), (1, 9)], WHITE).rect(1, 4, 3, 3, (250, 200, 60)).outlined()
    s.put(0, hand)
    # Frame 1 is drawn at (x + column 35, y + column 34 / 2 + column 33) of the enemy, which for
    # a 32x32 enemy anchored top-left is (x + 32, y + 48); the anchor lifts it to the enemy's
    # right side, middle height.
    s.put(1, hand.flipped(), 0, 37)
    return s.build()


def portrait(body, hair, trim=None):
    """18x22 class icon in the save-slot browser (Game.statFont, frame = classId)."""
    im = Img(18, 22).rect(3, 12, 12, 9, body).disc(9, 7, 5, SKIN).rect(4, 1, 10, 3, hair).rect(12, 2, 2, 6, hair)
    im.set(7, 7, BLACK).set(11, 7, BLACK).line(7, 10, 10, 10, dark(SKIN))
    if trim:
        im.rect(3, 12, 12, 1, trim).rect(8, 13, 2, 8, trim)
    return im.outlined()


def class_icon_sheet():
    s = Sheet()
    for c in range(13):
        body, hair, _ = JOBS[c % len(JOBS)]
        s.put(c, portrait(body, hair, (240, 200, 40) if c >= 6 else None))
    return s.build()


def status_sheet():
    """Game.fontSmall (c 16/17): status icons; 2*sp + blink for members, 10 + 2*sp + blink for
    enemies, sp 0-4 for the status bytes 64, 32, 16, 8, 4 (PartyScreen shows 18/19 for bit 4)."""
    s = Sheet()
    colours = [(200, 60, 220), (80, 140, 255), (250, 220, 40), (160, 160, 160), (60, 200, 60)]
    for side in (0, 10):
        for sp, c in enumerate(colours):
            for blink in (0, 1):
                im = Img(8, 8)
                col = light(c, 0.5) if blink else c
                if sp == 0:
                    im.ring(4, 4, 3.6, col, 1.4).set(4, 4, col)
                elif sp == 1:
                    im.disc(4, 5, 2.6, col).set(4, 1, col).set(4, 2, col)
                elif sp == 2:
                    im.line(5, 0, 2, 4, col).line(2, 4, 6, 4, col).line(6, 4, 3, 7, col)
                elif sp == 3:
                    im.rect(1, 1, 6, 6, col)
                else:
                    im.disc(3, 4, 2.5, col).disc(5.5, 3, 1.5, col)
                s.put(side + 2 * sp + blink, Img(10, 10).blit(im, 1, 1).outlined())
    return s.build()


def cast_sheet():
    """Renderer cursorSprite2 (c 20/21): casting sparkles at the member's feet; anim 0 (8 ticks)
    for skills above 32, anim 1 (9 ticks) for the others."""
    s = Sheet()
    for a, (c, steps) in enumerate([((255, 120, 40), 4), ((150, 230, 255), 3)]):
        fs = []
        for k in range(steps):
            im = Img(16, 24)
            for j in range(3):
                y = 22 - ((k * 6 + j * 8) % 22)
                x = 3 + (j * 5 + k * 3) % 11
                im.line(x, y - 2, x, y + 2, c).line(x - 2, y, x + 2, y, c).set(x, y, WHITE)
            fs.append(s.add(im, 8, 24))
        s.anim(a, [(f, 8 // steps if a == 0 else 3) for f in fs])
    return s.build()


def vehicle_frames(s, kind, facing, step):
    im = Img(16, 16)
    if kind == 2:  # ship
        hull = (140, 80, 30)
        if facing in (0, 2):
            im.poly([(4, 7), (12, 7), (11, 15), (5, 15)], hull).rect(7, 1, 2, 8, (100, 60, 20))
            im.rect(3, 3 + step, 10, 4, WHITE)
        else:
            im.poly([(1, 9), (15, 9), (12, 14), (4, 14)], hull).rect(7, 1, 1, 9, (100, 60, 20))
            im.poly([(8, 2), (14, 8), (8, 8)], WHITE)
            if facing == 3:
                im = im.flipped()
        im = im.shifted(0, step)
    elif kind == 1:  # canoe with its rower
        wood = (170, 110, 50)
        if facing in (0, 2):
            im.poly([(5, 2), (11, 2), (10, 15), (6, 15)], wood).disc(8, 8, 2.5, (60, 120, 220))
            im.line(3, 6 + 3 * step, 13, 10 - 3 * step, (110, 70, 30))
        else:
            im.poly([(0, 10), (16, 10), (13, 14), (3, 14)], wood).disc(8, 8, 2.5, (60, 120, 220))
            im.line(5 + 5 * step, 5, 11 - 5 * step, 15, (110, 70, 30))
            if facing == 3:
                im = im.flipped()
    else:  # airship
        body = (120, 120, 140)
        if facing in (0, 2):
            im.rect(5, 1, 6, 14, body).rect(2, 6, 12, 3, dark(body)).rect(7, 0 if facing == 2 else 13, 2, 3, (250, 220, 60))
            im.rect(3 + 4 * step, 15 if facing == 0 else 0, 3, 1, WHITE)
        else:
            im.rect(1, 5, 14, 6, body).rect(6, 2, 3, 12, dark(body)).rect(0, 7, 3, 2, (250, 220, 60))
            im.rect(15, 5 + 4 * step, 1, 3, WHITE)
            if facing == 3:
                im = im.flipped()
    return s.add(im.outlined())


def vehicle_sheet(kind):
    """Vehicles 1, the canoe of the river tiles (fontLarge, c 22/23), and 2, the ship (bodySprite,
    c 24/25): anims 0-3 standing by facing, 4-7 moving; 16x16 anchored at the tile's top-left."""
    s = Sheet()
    for d in range(4):
        a, b = vehicle_frames(s, kind, d, 0), vehicle_frames(s, kind, d, 1)
        s.anim(d, [(a, 1), (b, 1)] if kind == 1 else [(a, 6), (b, 6)])
        s.anim(4 + d, [(a, 2), (b, 2)])
    return s.build()


def emblem_sheet():
    """BattleMenu.emblemSprite (c 26/27): frame 0 the crystal emblem of the party menu (palettes
    0-3 lit, 4 grey); the rest vehicle 3: anims 0-3 by facing, 4 parked, 5 boarding, 6 leaving,
    7 landing."""
    s = Sheet()
    main, glint = (200, 40, 200), (255, 160, 255)
    s.put(0, Img(12, 16).poly([(6, 0), (11, 6), (6, 15), (1, 6)], main).line(6, 2, 3, 6, glint).outlined())
    s.palette([main, glint], [(220, 40, 40), (255, 170, 170)], [(40, 90, 230), (170, 200, 255)],
              [(40, 180, 60), (170, 255, 170)], [(230, 200, 30), (255, 245, 170)],
              [(90, 90, 90), (150, 150, 150)])
    frames = [[vehicle_frames(s, 3, d, k) for k in (0, 1)] for d in range(4)]
    for d in range(4):
        s.anim(d, [(frames[d][0], 2), (frames[d][1], 2)])
    s.anim(4, [(frames[0][0], 8)])
    s.anim(5, [(frames[0][k % 2], 2, 0, -2 * k) for k in range(6)])
    s.anim(6, [(frames[0][k % 2], 2, 0, -10 + 2 * k) for k in range(6)])
    s.anim(7, [(frames[0][k % 2], 2, 0, -10 + 2 * k) for k in range(6)])
    return s.build()


def shop_sheet():
    """BattleMenu.keeperSprite (c 14/15): shop keeper pictures at (10, 51); frame = shop type 0-5,
    6 + type in the inn / church screens."""
    s = Sheet()
    looks = [((200, 40, 40), 'sword'), ((140, 140, 160), 'shield'), ((40, 160, 60), 'potion'),
             ((235, 235, 225), 'white'), ((90, 40, 140), 'black'), ((230, 190, 40), 'star'),
             ((60, 100, 220), 'key'), ((240, 240, 240), 'ring')]
    for n in range(12):
        body, held = looks[n % 8]
        im = Img(30, 52).rect(6, 18, 18, 20, body).disc(15, 10, 7, SKIN).rect(8, 2, 14, 4, HAIR)
        im.set(12, 10, BLACK).set(18, 10, BLACK).rect(0, 36, 30, 16, (150, 95, 45)).rect(0, 36, 30, 2, (100, 60, 20))
        im.blit(icon(held), 9, 24)
        s.put(n, im.outlined())
    return s.build()


def ending_sheet():
    """Game.endingSprite (c 8/9): the closing emblem, frame = language (DataReader.spriteFrames),
    drawn centred at (160, 110)."""
    s = Sheet()
    im = Img(96, 96)
    pts = []
    for k in range(16):
        r = 46 if k % 2 == 0 else 20
        a = math.pi * k / 8
        pts.append((48 + r * math.sin(a), 48 - r * math.cos(a)))
    im.poly(pts, (240, 200, 40)).disc(48, 48, 18, (200, 40, 40)).ring(48, 48, 18, WHITE, 2).disc(48, 48, 7, WHITE)
    for lang in range(4):
        s.put(lang, im, 48, 48)
    return s.build()


def ending_backdrop_sheet():
    """BattleMenu.endingBackdrop (c 10/11): frame 0, the ending's backdrop (280x150, anchored
    top-left, centred by the code) under the scrolling text; palette 0 or 1 by the ending."""
    s = Sheet()
    sky, hill, far, star = (20, 30, 80), (20, 70, 40), (40, 50, 110), (230, 230, 160)
    im = Img(280, 150).rect(0, 0, 280, 150, sky)
    im.poly([(0, 110), (60, 80), (130, 100), (200, 70), (280, 95), (280, 150), (0, 150)], far)
    im.poly([(0, 130), (90, 105), (170, 125), (240, 100), (280, 115), (280, 150), (0, 150)], hill)
    for k in range(18):
        im.set((k * 97) % 280, (k * 37) % 70 + 5, star)
    s.put(0, im)
    s.palette([sky, hill, far, star], [sky, hill, far, star],
              [(110, 170, 230), (60, 150, 60), (130, 170, 220), (255, 255, 255)])
    return s.build()


def loading_sheet():
    """Game.infoPanel (c 12/13, entity 27), the loading indicator: loaded at the start-up with
    the other UI sprites (DataReader.step); Game.drawInfo draws it with anim 3 at tick
    loadingFrame & 1 (a member running right, 16x16)."""
    s = Sheet()
    body, hair, _ = JOBS[0]
    a = s.put(0, field_figure(body, hair, 3, 0))
    b = s.add(field_figure(body, hair, 3, 1))
    for n in range(4):
        s.anim(n, [(a, 1), (b, 1)])
    return s.build()


def one_frame_sheet():
    """Game.cpSprite (c 2/3): loaded with the field's sprites but drawn by no caller."""
    s = Sheet()
    s.put(0, Img(8, 8).rect(1, 1, 6, 6, (200, 200, 200)).outlined())
    return s.build()


# ---------------------------------------------------------------- "np": NPC sprites

NPCS = [  # body, hair, hat, robe, pole
    ((150, 90, 40), (60, 40, 20), None, False, None),            # 0 villager
    ((130, 50, 160), (30, 30, 30), (60, 30, 90), False, None),   # 1 merchant
    ((120, 120, 140), (90, 60, 30), (90, 90, 110), False, LIGHT_GREY),  # 2 guard with a spear
    ((235, 235, 225), (230, 230, 230), None, True, (150, 95, 45)),      # 3 elder with a staff
]


def npc_sheet(kind):
    """NPC type t (np 2t/2t+1, entity 30 + t): anims 0-3 walking by facing; palettes 0-3 (the
    actor's palette byte) recolour the clothes."""
    body, hair, hat, robe, pole = NPCS[kind]
    s = Sheet()
    for d in range(4):
        s.put(d, field_figure(body, hair, d, 0, hat, robe, pole))
    for d in range(4):
        s.anim(d, [(d, 1), (s.add(field_figure(body, hair, d, 1, hat, robe, pole)), 1)])
    s.palette([body, dark(body)], *[[c, dark(c)] for c in
                                    ((200, 50, 50), (50, 90, 220), (50, 170, 70), (230, 200, 40))])
    return s.build()


# ---------------------------------------------------------------- "ms": monsters

def monster_picture(kind, pose):
    """32x32 enemy facing right (the party stands on the right)."""
    im = Img(32, 32)
    eye = (255, 40, 40) if pose == 2 else WHITE
    if kind == 0:  # goblin with a club
        c = (90, 170, 60)
        im.rect(11, 14, 9, 9, (130, 90, 50)).line(13, 23, 11, 31, c, 2).line(18, 23, 20, 31, c, 2)
        im.disc(15.5, 9, 6, c).poly([(9, 6), (5, 3), (10, 9)], c).poly([(22, 6), (26, 3), (21, 9)], c)
        im.disc(18, 8, 1.6, eye).line(20, 16, 25, 12, c, 2).line(25, 13, 28, 3, (110, 70, 30), 3)
    elif kind == 1:  # wolf
        c = (140, 140, 150)
        im.poly([(3, 14), (8, 12), (22, 12), (27, 8), (31, 12), (29, 17), (24, 19), (22, 22), (6, 22), (2, 19)], c)
        im.poly([(25, 9), (26, 3), (29, 9)], c).line(7, 21, 6, 30, dark(c), 2).line(11, 21, 11, 30, dark(c), 2)
        im.line(19, 21, 20, 30, dark(c), 2).line(23, 20, 25, 30, dark(c), 2).line(3, 15, 0, 10, c, 2)
        im.disc(27, 11, 1.3, eye).rect(29, 15, 2, 1, WHITE)
    elif kind == 2:  # guard: helmet, armour, spear and shield
        c = (110, 120, 150)
        im.rect(10, 12, 11, 11, c).line(12, 23, 11, 31, dark(c), 3).line(19, 23, 20, 31, dark(c), 3)
        im.disc(15.5, 7, 5.5, SKIN).rect(9, 1, 13, 5, LIGHT_GREY).rect(18, 6, 4, 2, LIGHT_GREY).set(18, 8, BLACK)
        im.line(25, 0, 25, 31, (150, 95, 45), 2).poly([(24, 0), (27, 0), (25.5, -4)], LIGHT_GREY)
        im.poly([(22, 12), (30, 12), (30, 22), (26, 26), (22, 22)], (200, 60, 60)).line(26, 14, 26, 22, (240, 200, 40))
        if pose == 2:
            im.set(18, 8, eye)
    elif kind == 4:  # viper: a coiled snake, head raised
        c = (60, 150, 70)
        im.disc(12, 25, 7, c).disc(12, 25, 3, dark(c)).line(17, 22, 22, 12, c, 4)
        im.disc(24, 10, 4, c).disc(25, 9, 1.3, eye).line(28, 11, 31, 12, (220, 40, 40))
    elif kind == 5:  # bat: spread wings
        c = (110, 70, 130)
        im.poly([(15, 14), (2, 6), (4, 16), (8, 14), (10, 20)], dark(c))
        im.poly([(17, 14), (30, 6), (28, 16), (24, 14), (22, 20)], dark(c))
        im.disc(16, 15, 5, c).poly([(13, 11), (12, 6), (15, 10)], c).poly([(19, 11), (20, 6), (17, 10)], c)
        im.disc(18, 14, 1.2, eye)
    else:  # master: robed sorcerer with a pointed hat and a staff
        c = (120, 40, 160)
        im.poly([(9, 12), (21, 12), (25, 31), (5, 31)], c).disc(15, 9, 4.5, SKIN)
        im.poly([(7, 7), (23, 7), (17, 0)], dark(c)).set(17, 9, BLACK if pose != 2 else eye)
        im.line(21, 15, 26, 17, c, 2).line(27, 2, 27, 31, (150, 95, 45), 2).disc(27, 3, 2.5, (80, 230, 255))
        im.rect(12, 20, 6, 2, (240, 200, 40))
    if pose == 1:
        im = im.mapped(lambda c: light(c, 0.6))
    if pose == 2:
        im = im.shifted(2, 0)
    return im.outlined()


def monster_sheet(kind):
    """Enemy sprite (ms 2k/2k+1: 0 goblin, 1 wolf, 2 guard, 3 master, 4 viper, 5 bat): frame 0
    is the whole 32x32 band, anchored top-left; bands:
    0 normal, 1 hit (pose 10 = poseCount - 2), 2 attacking (pose 11 = poseCount - 1)."""
    s = Sheet(poses=3)
    s.put(0, [monster_picture(kind, p) for p in range(3)])
    s.anim(0, [(0, 16)])
    return s.build()


# ---------------------------------------------------------------- "bg": battle backgrounds

def backdrop_sheet(kind):
    """Battle background (bg 2k/2k+1): 0 plains, 1 cave, 2 desert, 3 castle; frame 0 (and 1)
    320x145 drawn at x 160 (anchor 160, 0); palettes 0-3 (animTable column 2) recolour it."""
    s = Sheet(width=320)
    base = [[(120, 180, 240), (60, 130, 70), (80, 170, 80), (60, 140, 60)],      # plains
            [(50, 40, 35), (80, 65, 50), (110, 95, 80), (90, 75, 60)],           # cave
            [(170, 210, 240), (210, 180, 110), (230, 200, 130), (200, 170, 100)],  # desert
            [(40, 20, 60), (80, 40, 90), (70, 60, 80), (50, 40, 60)]][kind]     # castle
    sky, far, ground, stripe = base
    im = Img(320, 145).rect(0, 0, 320, 145, sky)
    if kind == 1:
        for x in range(0, 320, 40):
            im.poly([(x, 0), (x + 20, 0), (x + 10, 30 + (x % 3) * 8)], far)
        im.rect(0, 70, 320, 75, ground)
    elif kind == 3:
        for x in range(20, 320, 70):
            im.rect(x, 10, 16, 70, far).rect(x - 3, 8, 22, 4, stripe)
        im.rect(0, 80, 320, 65, ground)
    else:
        im.poly([(0, 70), (50, 45), (110, 62), (170, 38), (240, 60), (320, 44), (320, 80), (0, 80)], far)
        im.rect(0, 78, 320, 67, ground)
    for y in range(90, 145, 14):
        im.rect(0, y, 320, 2, stripe)
    s.put(0, im, 160, 0)
    s.put(1, im, 160, 0)
    if kind == 0:  # CONTENT.md: 0 grass, 1 forest, 2 river and sea, 3 hills
        s.palette(base, base, [(90, 150, 210), (20, 80, 40), (40, 110, 50), (30, 90, 40)],
                  [(150, 200, 240), (90, 140, 200), (50, 100, 200), (40, 80, 180)],
                  [(140, 190, 230), (140, 110, 70), (170, 140, 90), (140, 110, 70)])
    else:  # own colours, darker, night, sandy
        s.palette(base, base, [dark(c, 0.7) for c in base], [dark(c, 0.4) for c in base],
                  [(230, 200, 140), (200, 160, 90), (220, 190, 120), (190, 150, 90)])
    return s.build()


# ---------------------------------------------------------------- "w": weapons and hit marks

WEAPONS = [  # shape, blade colour
    ('sword', LIGHT_GREY), ('dagger', (230, 230, 240)), ('staff', (150, 95, 45)), ('axe', GREY),
    ('spear', (200, 200, 210)), ('hammer', DARK_GREY), ('sword', (255, 200, 60)), ('dagger', (120, 220, 255)),
    ('staff', (220, 60, 200)), ('axe', (200, 60, 40)), ('spear', (60, 200, 60)), ('hammer', (240, 240, 240)),
]


def weapon_picture(shape, colour, angle):
    """24x24, the hand at (14, 14), the weapon pointing at angle (degrees, 0 = left, 90 = up)."""
    im = Img(24, 24)
    length = {'sword': 12, 'dagger': 8, 'staff': 13, 'axe': 11, 'spear': 14, 'hammer': 11}[shape]
    a = math.radians(angle)
    tx, ty = 14 - length * math.cos(a), 14 - length * math.sin(a)
    shaft = colour if shape in ('sword', 'dagger') else (150, 95, 45)
    im.line(14, 14, tx, ty, shaft, 2)
    if shape in ('axe', 'hammer'):
        im.disc(tx + 0.5, ty + 0.5, 3, colour)
    elif shape in ('staff', 'spear'):
        im.disc(tx + 0.5, ty + 0.5, 1.8, colour)
    im.rect(13, 13, 3, 3, (250, 200, 60))
    return im.outlined()


def weapon_sheet(kind):
    """Weapon kind k (w 2k/2k+1, Game.weaponTable[weapon][0]): drawn at the member's slot during
    the attack, anim 0 (one hit) and 1 (two or more hits), ticks attackFrame - 1 = 0..10."""
    shape, colour = WEAPONS[kind]
    s = Sheet()
    for a, c in enumerate((colour, WHITE)):
        f = [s.add(weapon_picture(shape, c, ang), 6, 2) for ang in (100, 40, -20)]
        s.anim(a, [(f[0], 3), (f[1], 2), (f[2], 4), (f[2], 3)])
    return s.build()


def spark(kind, size, colour):
    """Square picture of side 2 * size + 2, centred; kinds: 0 ring, 1 disc, 2 plus sparkle,
    3 cross, 4 diamond, 5 square, 6 bolt, 7 burst."""
    n = 2 * size + 2
    c = n / 2
    im = Img(n, n)
    hi = light(colour, 0.6)
    if kind == 0:
        im.ring(c, c, size, colour, max(1.5, size / 4)).ring(c, c, size / 2, hi, 1)
    elif kind == 1:
        im.disc(c, c, size, colour).disc(c, c, size / 2, hi)
    elif kind == 2:
        im.line(c, 1, c, n - 2, colour, 2).line(1, c, n - 2, c, colour, 2).disc(c, c, size / 3 + 0.5, hi)
    elif kind == 3:
        im.line(1, 1, n - 2, n - 2, colour, 2).line(n - 2, 1, 1, n - 2, colour, 2).set(c, c, hi)
    elif kind == 4:
        im.poly([(c, 0), (n, c), (c, n), (0, c)], colour).poly([(c, c / 2), (c * 1.5, c), (c, c * 1.5), (c / 2, c)], hi)
    elif kind == 5:
        im.box(1, 1, n - 2, n - 2, colour).box(2, 2, n - 4, n - 4, colour).rect(int(c) - 1, int(c) - 1, 2, 2, hi)
    elif kind == 6:
        q = n / 4
        im.line(c + q, 0, c - q, c, colour, 2).line(c - q, c, c + q, c, colour, 2).line(c + q, c, c - q, n - 1, colour, 2)
    else:
        for k in range(8):
            a = math.pi * k / 4
            im.line(c, c, c + (size) * math.cos(a), c + (size) * math.sin(a), colour if k % 2 else hi, 1)
        im.disc(c, c, size / 4 + 0.6, hi)
    return im.outlined()


def marks_sheet():
    """Renderer currentEntity (w 24/25): hit marks, anim 2 * size + hit (size = the weapon's
    weaponTable column 1 or the enemy's column 22, 0-10) and 21 + that as a second layer."""
    s = Sheet()
    colours = [WHITE, (250, 220, 60), (240, 60, 60), (255, 140, 30), (120, 220, 255),
               (200, 80, 220), (80, 220, 80), (240, 240, 240), (255, 100, 160), (160, 160, 255), WHITE]
    for a in range(43):
        size, hit = (a // 2, a % 2) if a < 22 else (11, a % 2)
        if a < 22:
            kind = [3, 7, 3, 1, 2, 0, 4, 3, 7, 2, 1][size]
            f = [s.add(spark(kind, r + 2 * hit, colours[size]), r + 2 * hit + 1, r + 2 * hit + 1) for r in (4, 8, 5)]
        else:
            f = [s.add(spark(2, r, WHITE), r + 1, r + 1) for r in (3, 5, 3)]
        s.anim(a, [(f[0], 3), (f[1], 4), (f[2], 3)])
    return s.build()


# ---------------------------------------------------------------- "mg": effects

EFFECT_COLOURS = [  # main, second colour of each effect sheet (mg id)
    (250, 240, 120), (255, 90, 30), (120, 220, 255), (255, 240, 60), (80, 220, 80), (170, 60, 220),
    (255, 255, 255), (40, 120, 255), (170, 120, 60), (255, 120, 200), (255, 220, 100), (120, 255, 200),
    (255, 60, 60), (200, 200, 255), (100, 240, 255), (200, 200, 200),
]
EFFECT_PALETTES = [[(255, 255, 255), (200, 200, 200)], [(230, 40, 40), (255, 160, 120)],
                   [(40, 200, 60), (180, 255, 180)], [(50, 90, 240), (170, 200, 255)],
                   [(240, 210, 40), (255, 250, 190)]]


def effect_sheet(sheet_id):
    """Effect sheet (mg 2n/2n+1): anims 0-15, 24 ticks each; anim n < 8 grows shape n, anim
    n >= 8 shrinks shape n - 8 in the other colour; frame n is the first frame of anim n;
    anchors are the centres; palettes 0-4 (Sprite.palette) recolour it."""
    main = EFFECT_COLOURS[sheet_id % len(EFFECT_COLOURS)]
    second = light(main, 0.5) if main != WHITE else (255, 230, 120)
    s = Sheet()
    order = {}
    for n in range(16):
        kind = n % 8
        colour = main if n < 8 else second
        sizes = (5, 9, 14) if n < 8 else (14, 9, 5)
        pics = [spark(kind, r, colour) for r in sizes]
        order[n] = [s.put(n, pics[0], sizes[0] + 1, sizes[0] + 1)]
    for n in range(16):
        kind = n % 8
        colour = main if n < 8 else second
        sizes = (5, 9, 14) if n < 8 else (14, 9, 5)
        order[n] += [s.add(spark(kind, r, colour), r + 1, r + 1) for r in sizes[1:]]
        a, b, c = order[n]
        s.anim(n, [(a, 4), (b, 4), (c, 4), (b, 4), (c, 4), (a, 4)])
    while len(s.frames) < 40:
        s.add(spark(len(s.frames) % 8, 5, main), 6, 6)
    s.palette([main, light(main, 0.6), second, light(second, 0.6)],
              *[[p[0], p[1], p[1], p[0]] for p in EFFECT_PALETTES])
    return s.build()


def indicator_sheet():
    """mg 26 (BattleMenu.indicatorSprite): the marker over actor 0 of NPC kind 27; anim 3 plays ticks
    0-4 (one step each) and holds the last; palettes 0-3 by map (Sprite.palette)."""
    s = Sheet()
    main, glint = (240, 60, 60), (255, 200, 200)
    steps = []
    for k in range(5):
        r = 2 + k
        im = Img(2 * r + 2, 2 * r + 2).poly([(r + 1, 0), (2 * r + 2, r + 1), (r + 1, 2 * r + 2), (0, r + 1)], main)
        im.disc(r + 1, r + 1, max(1, r / 2), glint)
        steps.append(s.put(k, im.outlined(), r + 2, 2 * r + 14))
    for a in range(4):
        s.anim(a, [(f, 1) for f in steps])
    s.palette([main, glint], [(220, 40, 40), (255, 170, 170)], [(40, 90, 230), (170, 200, 255)],
              [(40, 180, 60), (170, 255, 170)], [(230, 200, 30), (255, 245, 170)])
    return s.build()


# ---------------------------------------------------------------- archives

def pair(entries, first, built):
    entries[first], entries[first + 1] = built


def main():
    os.makedirs(OUT, exist_ok=True)
    c = {}
    pair(c, 0, cursor_sheet())
    pair(c, 2, one_frame_sheet())
    pair(c, 4, arrow_sheet())
    pair(c, 6, class_icon_sheet())
    pair(c, 8, ending_sheet())
    pair(c, 10, ending_backdrop_sheet())
    pair(c, 12, loading_sheet())
    pair(c, 14, shop_sheet())
    pair(c, 16, status_sheet())
    pair(c, 20, cast_sheet())
    pair(c, 22, vehicle_sheet(1))
    pair(c, 24, vehicle_sheet(2))
    pair(c, 26, emblem_sheet())
    write_archive('c', SLOT_TABLE, c)

    ch = {}
    for job in range(len(JOBS)):
        pair(ch, 4 * job, frog_sheet(job))
        pair(ch, 4 * job + 2, party_sheet(job))
    write_archive('ch', COL_OFFSET_TABLE, ch)

    w = {}
    for kind in range(len(WEAPONS)):
        pair(w, 2 * kind, weapon_sheet(kind))
    pair(w, 24, marks_sheet())
    write_archive('w', HIT_BOX_TABLE, w)

    write_archive('ms', ROW_OFFSET_TABLE, {i: e for k in range(6) for i, e in zip((2 * k, 2 * k + 1), monster_sheet(k))})
    write_archive('bg', WRAP_LIMIT_TABLE, {i: e for k in range(4) for i, e in zip((2 * k, 2 * k + 1), backdrop_sheet(k))})
    write_archive('np', STAGE_OFFSET_TABLE, {i: e for k in range(len(NPCS)) for i, e in zip((2 * k, 2 * k + 1), npc_sheet(k))})

    mg = {}
    for n in range(16):
        pair(mg, 2 * n, effect_sheet(n))
    pair(mg, 52, indicator_sheet())
    write_archive('mg', DIRTY_FLAG, mg)


if __name__ == '__main__':
    main()
