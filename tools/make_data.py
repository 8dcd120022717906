#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources (standard library only).

Run from anywhere:  python3 tools/make_data.py
Formats follow the Java readers:
  /bin/*, /scene/*, /mapdata/*  GameUtil: every byte XOR 0x4D, big-endian, string = short length + UTF-8
  /bin/help.bin, /news          same layout read with XOR off
  /bin/head.bin                 plain text "a,b,c;"
  /sprite/N.sp3 (501..999), N.sp2 (others)  plain DataInputStream, SpriteData
  images                        "/" + name + ".png" (GameData.acquireImage, no /idx.bin packing)
Screen is 240x320; sprite boxes/points are relative to the centre (120,160) unless noted.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- binary writers

class Out:
    """Big-endian writer; xor=True gives the GameUtil (XOR 0x4D) format."""

    def __init__(self, xor=True):
        self.b = bytearray()
        self.xor = xor

    def raw(self, data):
        self.b += bytes(x ^ 0x4D for x in data) if self.xor else data
        return self

    def byte(self, v):
        return self.raw(struct.pack('>b', v))

    def short(self, v):
        return self.raw(struct.pack('>h', v))

    def int(self, v):
        return self.raw(struct.pack('>i', v if v < 0x80000000 else v - 0x100000000))

    def utf(self, s):  # GameUtil.readUtf8String: short length (>0), UTF-8 bytes
        data = s.encode('utf-8')
        assert 0 < len(data) < 32768, s
        return self.short(len(data)).raw(data)

    def strings(self, items):  # byte count + strings
        self.byte(len(items))
        for s in items:
            self.utf(s)
        return self


def save(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- images

# 5x7 glyphs, 5 column bytes each (bit 0 = top row); used for digit strips and placeholder labels.
FONT = {
    '0': '3E5149453E', '1': '00427F4000', '2': '4261514946', '3': '2141454B31', '4': '1814127F10',
    '5': '2745454539', '6': '3C4A494930', '7': '0171090503', '8': '3649494936', '9': '064949291E',
    'A': '7E1111117E', 'B': '7F49494936', 'C': '3E41414122', 'D': '7F4141221C', 'E': '7F49494941',
    'F': '7F09090901', 'G': '3E4149497A', 'H': '7F0808087F', 'I': '00417F4100', 'J': '2040413F01',
    'K': '7F08142241', 'L': '7F40404040', 'M': '7F020C027F', 'N': '7F0408107F', 'O': '3E4141413E',
    'P': '7F09090906', 'Q': '3E4151215E', 'R': '7F09192946', 'S': '4649494931', 'T': '01017F0101',
    'U': '3F4040403F', 'V': '1F2040201F', 'W': '3F4038403F', 'X': '6314081463', 'Y': '0708700807',
    'Z': '6151494543', '%': '2313086462', '+': '08083E0808', '-': '0808080808', '/': '2010080402',
    ' ': '0000000000', '.': '0060600000', '>': '0041221408', '#': '147F147F14',
}

CLEAR = (0, 0, 0, 0)
WHITE = (255, 255, 255, 255)
GREY = (150, 150, 150, 255)
YELLOW = (255, 220, 80, 255)
GOLD = (200, 160, 60, 255)


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


class Canvas:
    def __init__(self, w, h, fill=CLEAR):
        self.w, self.h = w, h
        self.px = [list(fill) for _ in range(w * h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = list(c)

    def fill(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)
        return self

    def rect(self, x, y, w, h, c):  # 1 px outline
        self.fill(x, y, w, 1, c).fill(x, y + h - 1, w, 1, c)
        return self.fill(x, y, 1, h, c).fill(x + w - 1, y, 1, h, c)

    def text(self, x, y, s, c, scale=1):
        for ch in s:
            cols = bytes.fromhex(FONT[ch])
            for i, col in enumerate(cols):
                for j in range(7):
                    if col >> j & 1:
                        self.fill(x + i * scale, y + j * scale, scale, scale, c)
            x += 6 * scale
        return self

    def blit(self, src, x, y):
        for j in range(src.h):
            for i in range(src.w):
                p = src.px[j * src.w + i]
                if p[3]:
                    self.set(x + i, y + j, p)
        return self

    def png(self):
        rows = b''.join(b'\0' + bytes(v for p in self.px[y * self.w:(y + 1) * self.w] for v in p)
                        for y in range(self.h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def image(name, canvas):  # GameData: "/" + name + ".png"
    save('/' + name + '.png', canvas.png())


def label(s, c=WHITE, scale=1):  # a text tile: 5x7 glyphs, 1 px transparent margin
    return Canvas(6 * scale * len(s) + 1, 7 * scale + 2).text(1, 1, s, c, scale)


def outline(w, h, c):
    return Canvas(w, h).rect(0, 0, w, h, c)


def strip(chars, cw, ch, c, dy):  # one row of cells, a glyph per cell (TiledImage with -N columns)
    cv = Canvas(cw * len(chars), ch)
    for i, s in enumerate(chars):
        cv.text(i * cw + (cw - 5) // 2, dy, s, c)
    return cv


# ---------------------------------------------------------------- sprites

class Sprite:
    """SpriteData layout. Boxes are (style, x, y, w, h): GameUtil.getEntityTransform reads x,y,w,h
    (+120/+160 when centred) and drawEntities draws style 0..3 with GameUtil.drawPanelFrame (any
    other style draws nothing). Points are (a, x, y): getPartX = a, getEntityOffset = x,y."""

    def __init__(self, sid):
        self.sid = sid
        self.ext = 500 < sid < 1000  # AnimatedSprite: 501..999 load .sp3, others .sp2
        self.tiles, self.frames, self.seqs = [], [], []

    def tile(self, canvas):
        self.tiles.append(canvas)
        return len(self.tiles) - 1

    def frame(self, parts=(), boxes=(), points=()):
        """parts: (tile, x, y) relative to the frame origin."""
        self.frames.append((list(parts), list(boxes), list(points)))
        return len(self.frames) - 1

    def seq(self, steps):  # [(frame, ticks)]
        self.seqs.append(steps)

    def write(self):
        # pack the tiles in a column of the sprite image
        rects, y = [], 0
        for t in self.tiles:
            rects.append((0, y, t.w, t.h))
            y += t.h
        sheet = Canvas(max([t.w for t in self.tiles] + [1]), max(y, 1))
        for t, r in zip(self.tiles, rects):
            sheet.blit(t, r[0], r[1])
        image('sprite/%d' % self.sid, sheet)

        o = Out(xor=False)
        o.int(0).byte(0).byte(0).int(len(rects))
        for r in rects:
            for v in r:
                o.short(v)
        o.int(len(self.frames))
        for parts, boxes, points in self.frames:
            o.int(len(parts)).int(len(boxes)).int(len(points))
            xs = [p[1] for p in parts] + [p[1] + self.tiles[p[0]].w for p in parts] or [0]
            ys = [p[2] for p in parts] + [p[2] + self.tiles[p[0]].h for p in parts] or [0]
            for v in (min(ys), max(ys), min(xs), max(xs)):  # header: top, bottom, left, right
                o.short(v)
            for t, x, y in parts:
                o.short(t).short(x).short(y).short(0)  # transform 0 = TRANS_NONE
            for b in boxes:
                for v in (b if self.ext else b[1:]):
                    o.short(v)
            for p in points:
                for v in (p if self.ext else p[1:]):
                    o.short(v)
        o.int(len(self.seqs))
        for s in self.seqs:
            o.int(len(s)).byte(0).int(0)
            for f, d in s:
                o.short(f).short(d)
        save('/sprite/%d.%s' % (self.sid, 'sp3' if self.ext else 'sp2'), o.b)


NONE = 9  # box style that drawPanelFrame ignores


def scr(style, x, y, w, h):  # a box given in screen pixels, stored relative to the centre
    return (style, x - 120, y - 160, w, h)


def at(t, x, y):  # a part given in screen pixels, for frames drawn at (120,160)
    return (t, x - 120, y - 160)


def pt(a, x, y):  # a point given in screen pixels
    return (a, x - 120, y - 160)


UNUSED = (NONE, 0, 0, 0, 0)


# ---------------------------------------------------------------- game constants

# Animation kinds named by data (Animation decides what each kind draws).
ANIM_LOADING = 0      # 905 frame 0 box 0 style field -> GameCanvas loading-screen Animation
ANIM_TITLE = 0        # 902 frame 10 point 1 -> HomeScreen backdrop Animation ("hint")
ANIM_BOOT = 0         # cfg gameState -> boot script `9 50 <kind> 1 (effect 50 after the title opens)
EVENT_SUMMON = 10     # cfg soundEnabled -> Hud: event run after the summon command
EVENT_NO_MONEY = 11   # cfg menuIndex -> BattleScreen: event run when money/coins are short
MAIN_MENU_SPRITE = 904  # 902 frame 10 point 0 -> HomeScreen mainMenu sprite (sequence 2 drawn)
HERO_PORTRAITS = [100, 101, 102]  # head.bin -> DialogBox: portraits drawn on the right side

# Battle formulas (GameUtil.nameTable), evaluated by BattleUnit.evalFormula as target.evalFormula(attacker):
# \0..\8 = target, \10..\18 = attacker: 0 atk(st7) 1 def(st8) 2 crit(st10) 3 evade(st12) 4 level(st0)
# 5 hit(st11) 6 maxHP(st2) 7 maxMP(st4) 8 maxRage(st6); \21 = |random|, \22/\23 = item values.
# GameUtil.tokenize splits on operator characters and treats a space as a token break that
# misaligns the scan, so formulas are written WITHOUT spaces.
FORMULAS = [
    r'\15-\3-\21%100',     # 0 ally hit (>=0 hits): attacker hit - target evade - d100   (direction)
    r'\15-\3-\21%100',     # 1 enemy hit                                                (mode)
    r'\10-\1/2+\21%5',     # 2 ally damage: atk - def/2 + d5                            (fadeLevel)
    r'\10-\1/2+\21%5',     # 3 enemy damage                                             (selectedIndex)
    r'\12-\21%100-1',      # 4 ally crit (>=0 crits, x2): crit% = attacker crit          (tickCounter)
    r'\12-\21%100-1',      # 5 enemy crit                                               (animFrame)
    r'\10+\22-\1/2',       # 6 physical skill: atk + power - def/2     (Item formula index)
    r'\22+\14*3-\1/4',     # 7 magic skill: power + caster level*3 - def/4
    r'\22+\14*2',          # 8 heal: power + caster level*2
    r'\6*\22/100',         # 9 percent of the target's max HP
    r'\22',                # 10 the item's own value
]

# GameUtil.descriptionTable: index -> text (readers in the comments)
DESCRIPTIONS = [
    '已习得！',             # 0 BattleScreen: skill name + this after an upgrade
    '已装备！',             # 1 BattleScreen: card name + this
    '购买了',               # 2 Hud shop: this + name + count + [23]
    '获得金钱',             # 3 BattleScreen sell: ...\n + this + amount + money icon
    '道具已满！',           # 4 (no reader)
    '购买了',               # 5 BattleScreen shop: this + name + count + [23]
    '升级了！',             # 6 Hud: unit name + this
    '获得道具：',           # 7 (no reader)
    '战斗失败……',           # 8 Hud: battle lost text
    '法力不足！',           # 9 Hud: MP too low for the skill
    '没有可用的技能！',     # 10 Hud: no skills
    '无法使用！',           # 11 Hud/BattleScreen: cannot use now
    '战斗胜利！',           # 12 (no reader)
    '该技能无法升级！',     # 13 BattleScreen: skill without a next level
    '等级不足，无法装备！', # 14 learnCard result 1
    '该角色无法装备！',     # 15 learnCard result 2
    '没有可出售的物品！',   # 16 (no reader)
    '金钱不足！',           # 17 BattleScreen/Hud: money short
    '没有可用的道具！',     # 18 Hud: no usable items
    '已经装备了！',         # 19 learnCard result 3
    '获得经验',             # 20 (no reader)
    '该物品无法出售！',     # 21 BattleScreen: not for sale
    '出售',                 # 22 BattleScreen: sell prompt title / sold message prefix
    '个',                   # 23 count unit after the amount
    '怒气不足！',           # 24 Hud: rage too low for the skill
    '读取进度失败！',       # 25 HomeScreen: load failed
    '进度已保存！',         # 26 (no reader)
    '进度已读取！',         # 27 (no reader)
    '点数不足！',           # 28 BattleScreen: coins short
    '空记录',               # 29 RpgGame.listSaves: label of an empty save slot
    '发动攻击',             # 30 BattleUnit: unit name + this (battle title)
    '施放：',               # 31 BattleUnit: this + skill name
    '使用：',               # 32 BattleUnit: this + item name
    '是否开启声音？',       # 33 HomeScreen: sound prompt (left soft = yes, right soft = no)
    '读取该进度吗？',       # 34 HomeScreen/BattleScreen: load confirm
    '购买：',               # 35 BattleScreen: buy prompt title + item name
    '该位置没有进度！',     # 36 HomeScreen/BattleScreen: empty slot chosen for loading
    '覆盖原有进度吗？',     # 37 BattleScreen: overwrite confirm
    '保存到该位置吗？',     # 38 BattleScreen: save confirm
    '选择道具',             # 39 Hud: item phase title
    '商店',                 # 40 Hud: shop phase title
    '选择技能',             # 41 Hud: skill phase title
    '？？？？',             # 42 BattleScreen: hidden task name
    '是|否',                # 43 BattleScreen: yes/no choices for save/load confirm
    '是|否',                # 44 BattleScreen: yes/no choices for overwrite
    '返回',                 # 45 (no reader)
    '（',                   # 46 BattleScreen: skill name + this + level + [47]
    '级）',                 # 47
]

TIPS = [  # GameUtil.labelTable: GameCanvas loading screen, one at random
    '按5键或确认键可以调查和对话。',
    '在菜单中更换装备可以提升角色能力。',
    '暴击会造成双倍伤害。',
    '记得经常存档哦！',
    '点数可以用来升级技能。',
]

# GameUtil.flagTable: level-up gains, RpgGame.levelUp matches column 0 with template indexes[2]
# (growth class; BattleScreen puts the first member with a class below 21 in the hero slot).
# columns: class, +maxHP, +maxMP, +atk(7), +def(8), +speed(9), +crit(10), +evade(12)
GROWTH = [
    (0, 30, 5, 4, 3, 1, 1, 1),   # hero, fighter
    (1, 18, 14, 2, 2, 1, 1, 1),  # hero, caster
    (21, 24, 8, 3, 2, 2, 1, 2),  # companion, quick
    (22, 20, 12, 2, 3, 1, 1, 1), # companion, support
]

ABOUT = '关于本游戏\\n一款角色扮演游戏。\\n屏幕：240x320\\n版本：1.0'
HELP = ('操作说明\\n方向键：移动、选择\\n5键/确认键：确认、对话、调查\\n'
        '左软键：菜单、确认\\n右软键：返回、取消')
NEWS = [('欢迎来到游戏世界！更多精彩内容敬请期待。', 'http://localhost/', 'news1.png')]


# ---------------------------------------------------------------- /bin files

def write_cfg():
    o = Out()
    # 19 bytes in GameCanvas.initGame order (x = read and ignored)
    o.byte(5)             # currentScreen: equipment slots (BattleUnit.equipped, 903 frame 1 boxes 1..5)
    o.byte(0).byte(0)     # x x
    o.byte(EVENT_SUMMON)  # soundEnabled: Hud runEvent after the summon command
    o.byte(0)             # keyState: no reader
    o.byte(EVENT_NO_MONEY)  # menuIndex: BattleScreen runEvent when money/coins are short
    o.byte(3)             # selectedIndex: enemy damage formula (nameTable)
    o.byte(2)             # fadeLevel: ally damage formula
    o.byte(0).byte(0)     # x x
    o.byte(5)             # animFrame: enemy crit formula
    o.byte(4)             # tickCounter: ally crit formula
    o.byte(1)             # mode: enemy hit formula
    o.byte(0)             # direction: ally hit formula
    o.byte(0)             # flag: no reader
    o.byte(0)             # phase: no reader
    o.byte(0)             # menuState: DialogBox default duration (stored, not read)
    o.byte(ANIM_BOOT)     # gameState: kind of boot effect 50 (RpgGame.init)
    o.byte(0)             # x
    # Hud.arrangeUnits battle formation: first column at x=cursorX (allies; enemies at 240-x), y=cursorY;
    # slots 1,2 step (viewWidth, viewHeight); slot 3 starts a column at (cameraX, cameraY) from the
    # first; slot 4 steps (mapWidth, mapHeight). Allies: (70,150) (58,186) (46,222) (30,168) (18,204).
    for v in (70, 150, -40, 18, -12, 36, -12, 36):  # cursorX cursorY cameraX cameraY viewW viewH mapW mapH
        o.short(v)
    o.strings([])                 # messageTexts: no reader
    o.int(0xFFFFFF)               # textColor: GameUtil.drawWrappedText, DialogBox, menus (on dark panels)
    o.int(0xFFE060)               # highlightColor: "\b" escape
    o.int(0x000000)               # shadowColor: outline of "\f" text
    o.int(0).int(0)               # x x
    for c in (0xFFFFFF, 0xFF5050, 0x60FF60, 0x60A0FF, 0xFFE060,   # colorPalette: "\0".."\9" escapes
              0xFFA040, 0x60FFFF, 0xFF80FF, 0xB0B0B0, 0xA0FFA0):
        o.int(c)
    o.strings(FORMULAS)           # nameTable: battle formulas (BattleUnit.evalFormula)
    o.byte(0).byte(0).byte(0).byte(0)  # x x x x
    o.byte(0)                     # idTable: sprite -> shared sheet rows (none; every sprite has its image)
    o.strings(TIPS)               # labelTable: loading tips
    o.byte(len(GROWTH))           # flagTable: growth rows of 8 bytes
    for row in GROWTH:
        for v in row:
            o.byte(v)
    o.byte(0)                     # coordTable: no reader
    o.strings(DESCRIPTIONS)       # descriptionTable
    o.byte(0)                     # valueTable: no reader
    save('/bin/cfg.par', o.b)


def write_text_files():
    # GameUtil.extraValues (first ';' row, ',' cells): DialogBox portrait keys shown right-aligned
    save('/bin/head.bin', (','.join(str(v) for v in HERO_PORTRAITS) + ';').encode('ascii'))
    # HomeScreen/BattleScreen read two strings with XOR off: about (action 3, state 41), help (4, 42)
    save('/bin/help.bin', Out(xor=False).utf(ABOUT).utf(HELP).b)
    # HomeScreen news page, XOR off: byte n, n x (text, link, image name)
    o = Out(xor=False).byte(len(NEWS))
    for item in NEWS:
        for s in item:
            o.utf(s)
    save('/news', o.b)


# ---------------------------------------------------------------- images

def write_images():
    # GameUtil.initSprites
    corners = Canvas(16, 16)  # system/8 (-2,-2): 8x8 corner tiles of drawPanelFrame style 1
    bevel = [rgb(0), rgb(14336691), rgb(2101252), rgb(0)]
    for ty in range(2):
        for tx in range(2):
            for y in range(8):
                for x in range(8):
                    d = min(x if tx == 0 else 7 - x, y if ty == 0 else 7 - y)
                    corners.set(tx * 8 + x, ty * 8 + y, bevel[d] if d < 4 else rgb(1970445))
    image('system/8', corners)
    icons = Canvas(140, 56)  # system/17 (14x14): item icons, 10 x 4 cells, indexed by Item.statsCoords[0]
    for i in range(40):
        x, y = i % 10 * 14, i // 10 * 14
        icons.fill(x + 2, y + 2, 10, 10, rgb(0x305070 + (i * 0x1F3B57) % 0x8F8F8F)).rect(x + 1, y + 1, 12, 12, WHITE)
    image('system/17', icons)
    image('system/11', Canvas(13, 11).fill(2, 1, 9, 9, YELLOW).rect(2, 1, 9, 9, GOLD))  # "\d" money icon
    image('system/5', Canvas(8, 10).fill(1, 1, 6, 8, rgb(0x60C0FF)).rect(1, 1, 6, 8, WHITE))  # "\e" coin icon
    image('system/0', strip('0123456789%', 8, 12, WHITE, 2))       # (-11,-1) text digits, '%' = tile 10
    image('system/12', strip('0123456789/', 6, 9, WHITE, 1))       # (-11,-1) panel digits, tile 10 = '/'
    image('system/14', strip('0123456789/+-', 6, 9, WHITE, 1))     # (-13,-1) digits, 10 '/', 11 '+', 12 '-'
    image('system/15', strip('0123456789', 7, 10, YELLOW, 2))      # (-10,-1) level/money digits
    image('system/3', Canvas(32, 32, rgb(0x10203A)).fill(15, 15, 2, 2, rgb(0x1C3050)))  # (-1,-1) panel style 0 fill
    # GameCanvas loading bar: left cap 6 + bar 100 + right cap 6 ((width-100)/2 per cap)
    image('system/25', Canvas(112, 10, rgb(0x303030)).fill(6, 2, 100, 6, rgb(0x40C040))
          .rect(0, 0, 112, 10, GREY))
    # HomeScreen / menus / dialogs
    title = Canvas(240, 320)                                       # "0": title backdrop, drawn centred
    for y in range(320):
        title.fill(0, y, 240, 1, (10, 20 + y // 8, 50 + y // 5, 255))
    image('0', title.rect(0, 0, 240, 320, GREY))
    pointer = Canvas(12, 12)                                       # system/9: cursor/pointer
    for i in range(6):
        pointer.fill(2 + i, 1 + i, 1, 10 - 2 * i, YELLOW)
    image('system/9', pointer)
    more = Canvas(10, 6)                                           # system/2: DialogBox "more" arrow
    for i in range(5):
        more.fill(i, i, 10 - 2 * i, 1, WHITE)
    image('system/2', more)
    bar = Canvas(32, 7)                                            # system/13 (-4,-1): track, top, bottom, thumb
    bar.fill(2, 0, 4, 7, rgb(0x404040)).fill(8, 0, 8, 7, GREY).fill(16, 0, 8, 7, GREY).fill(25, 0, 6, 7, YELLOW)
    image('system/13', bar)
    plates = Canvas(49, 104)                                       # system/1 (49x13): class plates by template xs[0]
    for i in range(8):
        plates.fill(0, i * 13, 49, 13, rgb(0x403020)).rect(0, i * 13, 49, 13, GOLD).text(14, i * 13 + 3, '#%d' % i, WHITE)
    image('system/1', plates)
    for n, c in ((20, 0xE04040), (21, 0x4080F0), (22, 0xF0A030), (23, 0x40C040)):  # gauges HP MP rage EXP
        image('system/%d' % n, Canvas(100, 6, rgb(c)).fill(0, 0, 100, 1, rgb(0xFFFFFF, 120)))
    image('logo1', Canvas(160, 60).rect(0, 0, 160, 60, rgb(0x404040)).text(50, 23, 'LOGO', rgb(0x404040), 2))
    image('news1', Canvas(200, 100, rgb(0x203040)).rect(0, 0, 200, 100, WHITE).text(76, 43, 'NEWS', WHITE, 2))


# ---------------------------------------------------------------- sprites

def soft_keys(s, left, right):  # soft key labels at the bottom corners
    return [at(s.tile(label(left, YELLOW)), 4, 308), at(s.tile(label(right, YELLOW)), 236 - 6 * len(right), 308)]


def write_loading():  # 905, GameCanvas loading screen: frame 0 boxes 0 tip, 1 percent, 2 bar; panels from 3
    s = Sprite(905)
    s.frame(parts=[at(s.tile(label('LOADING', WHITE, 2)), 78, 110)],
            boxes=[scr(ANIM_LOADING, 10, 200, 220, 72),  # 0 tip text (style field = Animation kind)
                   scr(NONE, 80, 150, 80, 18),          # 1 percent readout
                   scr(NONE, 64, 174, 112, 10),         # 2 bar (system/25 is 112 wide)
                   scr(3, 60, 171, 120, 16),            # 3 bar panel
                   scr(3, 6, 194, 228, 84)])            # 4 tip panel
    s.seq([(0, 1)])
    s.write()


MAIN_MENU = [  # HomeScreen main menu rows: (action code read from frame 11+i box 0, label)
    (0, 'NEW GAME'), (1, 'CONTINUE'), (2, 'SOUND'), (4, 'HELP'), (3, 'ABOUT'), (5, 'NEWS'), (6, 'MORE GAMES')]


def write_title():  # 902 (HomeScreen) and the main menu labels sprite 904
    s = Sprite(902)
    logo = s.tile(Canvas(180, 50, rgb(0x000000, 140)).rect(0, 0, 180, 50, GOLD).text(30, 18, 'GAME TITLE', YELLOW, 2))
    arrow = s.tile(label('>', YELLOW))
    slot_rows = [scr(NONE, 30, 80 + i * 56, 180, 44) for i in range(3)]
    # 0 sound prompt: box 0 text (descriptionTable[33]); panels from 3
    s.frame(parts=soft_keys(s, 'YES', 'NO'),
            boxes=[scr(NONE, 10, 151, 220, 18), UNUSED, UNUSED, scr(1, 5, 125, 230, 70)])
    # 1 save slots: boxes 0..2 rows; panels from 5
    s.frame(parts=[at(s.tile(label('LOAD', WHITE)), 108, 66)],
            boxes=slot_rows + [UNUSED, UNUSED, scr(1, 15, 58, 210, 196)]
            + [(3,) + b[1:] for b in slot_rows])
    # 2 slot highlight, drawn at the chosen row (not centred); point 0 = pointer (system/9) offset
    s.frame(boxes=[(2, 0, 0, 180, 44)], points=[(0, 6, 16)])
    # 3 load confirm: box 0 text (descriptionTable[34]); panels from 3
    s.frame(parts=soft_keys(s, 'YES', 'NO'),
            boxes=[scr(NONE, 20, 151, 200, 18), UNUSED, UNUSED, scr(1, 10, 130, 220, 60)])
    # 4 volume: box 0 = origin of sprite 13 frame volume/10; panels from 5
    s.frame(parts=[at(s.tile(label('VOLUME', WHITE)), 102, 130)],
            boxes=[scr(NONE, 50, 152, 140, 16), UNUSED, UNUSED, UNUSED, UNUSED, scr(1, 30, 120, 180, 80)])
    # 5 about, 6 help: Dialog(box 0 text, box 1 scroll bar); panels from 3
    for _ in range(2):
        s.frame(boxes=[scr(NONE, 20, 30, 192, 260), scr(NONE, 218, 30, 8, 260), UNUSED, scr(1, 10, 20, 222, 280)])
    # 7 news: box 0 image, Dialog(box 1 text, box 2 scroll bar); panels from 5. 8 drawn on top (all boxes)
    s.frame(boxes=[scr(NONE, 20, 20, 200, 100), scr(NONE, 20, 140, 192, 150), scr(NONE, 218, 140, 8, 150),
                   UNUSED, UNUSED, scr(3, 15, 15, 210, 110), scr(1, 10, 130, 222, 170)])
    s.frame(parts=soft_keys(s, 'OPEN', 'EXIT'))
    # 9 intro frame (sequence 0, played once); no points, so no screen shake
    s.frame(parts=[at(logo, 30, 40)])
    # 10 main menu: panels from 1; point 0 = (menu sprite id, offset), point 1 = (backdrop Animation kind, offset)
    s.frame(parts=[at(logo, 30, 40)],
            boxes=[scr(NONE, 70, 146, 100, 140), scr(1, 60, 138, 120, 152)],
            points=[pt(MAIN_MENU_SPRITE, 78, 146), pt(ANIM_TITLE, 120, 160)])
    # 11..17 selected row i: box 0 style field = action code; panels from 1 (highlight bar)
    for i, (action, _) in enumerate(MAIN_MENU):
        y = 146 + i * 20
        s.frame(parts=[at(arrow, 68, y + 5)], boxes=[scr(action, 70, y, 100, 18), scr(2, 66, y, 108, 18)])
    s.seq([(9, 36)])  # sequence 0: intro, once
    s.write()

    m = Sprite(MAIN_MENU_SPRITE)  # labels drawn over the rows (HomeScreen sets sequence 2)
    m.frame(parts=[(m.tile(label(t)), 0, i * 20 + 5) for i, (_, t) in enumerate(MAIN_MENU)])
    for _ in range(3):
        m.seq([(0, 10)])
    m.write()


def write_volume():  # 13, volume bar: frame k shows k of 10 cells (HomeScreen/BattleScreen volume/10)
    s = Sprite(13)
    empty, full = s.tile(outline(12, 16, GREY)), s.tile(Canvas(12, 16, rgb(0x40C040)).rect(0, 0, 12, 16, WHITE))
    for k in range(11):
        s.frame(parts=[(full if i < k else empty, i * 14, 0) for i in range(10)])
    s.seq([(0, 1)])
    s.write()


def cursor_frames(s, w, h):  # static, blink a, blink b (drawn at a box's top-left)
    s.frame(parts=[(s.tile(outline(w, h, GREY)), 0, 0)])
    s.frame(parts=[(s.tile(outline(w, h, YELLOW)), 0, 0)])
    s.frame(parts=[(s.tile(outline(w + 2, h + 2, WHITE)), -1, -1)])


def write_menu():  # 903, in-game menu (BattleScreen and RpgGame.paint); frame numbers as the readers use them
    s = Sprite(903)
    L = lambda t, x, y, c=WHITE: at(s.tile(label(t, c)), x, y)
    tabs = [scr(NONE, 4 + i * 47, 3, 44, 22) for i in range(5)]
    # 0 menu chrome: boxes 0..4 page tabs (cursor 46..48), 5 money digits, 6 coin digits; panels from 9
    s.frame(parts=[L(t, 4 + i * 47 + (44 - 6 * len(t)) // 2, 10) for i, t in enumerate(['EQUIP', 'ITEMS', 'SKILL', 'TEAM', 'TASKS'])]
            + [L('GOLD', 8, 303, YELLOW), L('PTS', 130, 303, YELLOW)],
            boxes=tabs + [scr(NONE, 40, 303, 80, 10), scr(NONE, 152, 303, 80, 10), UNUSED, UNUSED,
                          scr(0, 0, 0, 240, 320), scr(2, 0, 0, 240, 28), scr(2, 0, 294, 240, 26)]
            + [(3,) + b[1:] for b in tabs])
    # 1 equipment page: 0 level digits, 1..5 slots, 6 portrait, 7 class plate, 8 item text; panels from 9
    s.frame(parts=[L('LV', 152, 39)],
            boxes=[scr(NONE, 168, 38, 40, 10)] + [scr(NONE, 64 + i * 22, 60, 16, 16) for i in range(5)]
            + [scr(NONE, 8, 34, 48, 48), scr(NONE, 64, 36, 60, 13), scr(NONE, 8, 88, 224, 36),
               scr(3, 4, 31, 232, 96), scr(3, 6, 32, 52, 52), scr(3, 4, 128, 232, 164)])
    # 2 stats (drawFrame + boxes): rows HP/MP/EXP = (text, gauge) x3, then atk hit evade def crit speed
    rows, stats, parts = [], [], []
    for r, t in enumerate(['HP', 'MP', 'EXP']):
        y = 136 + r * 20
        rows += [scr(NONE, 150, y, 82, 9), scr(NONE, 36, y + 1, 100, 6)]
        parts.append(L(t, 10, y))
    for k, t in enumerate(['ATK', 'HIT', 'EVA', 'DEF', 'CRI', 'SPD']):
        x, y = (10, 200 + k * 20) if k < 3 else (124, 200 + (k - 3) * 20)
        stats.append(scr(NONE, x + 40, y, 60, 9))
        parts.append(L(t, x, y))
    s.frame(parts=parts, boxes=rows + stats)
    # 3 candidate list (ItemGrid panel, scroll bar; text box = frame 1 box 8)
    s.frame(boxes=[scr(NONE, 8, 132, 200, 156), scr(NONE, 214, 132, 8, 156)])

    def prompt(options, sel, first_panel):  # options panel, pointer at row sel (point 0)
        y0 = 150 - 10 * len(options)
        s.frame(parts=[L(t, 96, y0 + 8 + i * 20) for i, t in enumerate(options)],
                boxes=[UNUSED] * first_panel + [scr(1, 70, y0, 100, 20 * len(options) + 12)],
                points=[pt(0, 80, y0 + 6 + sel * 20)])
    prompt(['EQUIP'], 0, 1)                 # 4 empty slot
    prompt(['CHANGE', 'REMOVE'], 0, 2)      # 5
    prompt(['CHANGE', 'REMOVE'], 1, 2)      # 6
    # 7 equip preview: box 0 class plate, 1..8 gains (maxHP maxMP atk def hit evade crit speed); panels from 11
    gains, parts = [], []
    for k, t in enumerate(['MHP', 'MMP', 'ATK', 'DEF', 'HIT', 'EVA', 'CRI', 'SPD']):
        x, y = (30, 130 + k * 20) if k < 4 else (125, 130 + (k - 4) * 20)
        gains.append(scr(NONE, x + 30, y, 50, 9))
        parts.append(L(t, x, y))
    s.frame(parts=parts, boxes=[scr(NONE, 30, 108, 180, 13)] + gains + [UNUSED, UNUSED, scr(1, 20, 100, 200, 126)])
    # 8 items page: boxes 0..2 tab positions (marker 49..51); panels from 3. 9..11 the active tab
    item_tabs = [scr(NONE, 8 + i * 76, 34, 72, 18) for i in range(3)]
    names = ['GEAR', 'USE', 'KEY']
    s.frame(parts=[L(t, 8 + i * 76 + (72 - 6 * len(t)) // 2, 39, GREY) for i, t in enumerate(names)],
            boxes=item_tabs + [scr(3, 4, 31, 232, 24)] + [(3,) + b[1:] for b in item_tabs] + [scr(3, 4, 234, 232, 44)])
    for i, t in enumerate(names):
        s.frame(parts=[L(t, 8 + i * 76 + (72 - 6 * len(t)) // 2, 39, YELLOW)])
    # 12..14 tab grids: ItemGrid(panel, scroll bar, text box)
    for _ in range(3):
        s.frame(boxes=[scr(NONE, 8, 60, 200, 170), scr(NONE, 214, 60, 8, 170), scr(NONE, 8, 238, 224, 36)])
    prompt(['EQUIP', 'SELL'], 0, 2)         # 15
    prompt(['EQUIP', 'SELL'], 1, 2)         # 16
    prompt(['USE', 'SELL'], 0, 2)           # 17
    prompt(['USE', 'SELL'], 1, 2)           # 18
    # 19 sell amount: 0 title, 1 amount//stock, 2 money; panels from 7
    amount_boxes = [scr(NONE, 30, 116, 180, 18), scr(NONE, 30, 140, 180, 9), scr(NONE, 30, 158, 180, 10)]
    s.frame(boxes=amount_boxes + [UNUSED] * 4 + [scr(1, 20, 106, 200, 72)])
    # 20 target heroes: boxes 0..2 card origins; panels from 5. 21 the card (relative to its origin)
    s.frame(boxes=[scr(NONE, 20, 60 + i * 70, 200, 60) for i in range(3)] + [UNUSED, UNUSED, scr(1, 10, 50, 220, 220)])
    s.frame(parts=[(s.tile(outline(200, 60, GREY)), 0, 0), (s.tile(label('HP')), 6, 21), (s.tile(label('MP')), 6, 37)],
            boxes=[(NONE, 6, 4, 49, 13), (NONE, 134, 21, 60, 9), (NONE, 30, 23, 100, 6),
                   (NONE, 134, 37, 60, 9), (NONE, 30, 39, 100, 6)],
            points=[(0, -14, 20)])
    # 22 skill page panels; 23 skill list (ItemCarousel list, scroll bar, text box)
    s.frame(boxes=[scr(3, 4, 31, 232, 262)])
    s.frame(boxes=[scr(NONE, 10, 36, 200, 180), scr(NONE, 216, 36, 8, 180), scr(NONE, 8, 230, 224, 36)])
    # 24 skill upgrade footer: 0 name, 1 description, 2 cost digits; panels from 5
    s.frame(parts=[L('COST', 20, 255, YELLOW)],
            boxes=[scr(NONE, 20, 208, 200, 18), scr(NONE, 20, 228, 200, 18), scr(NONE, 50, 254, 60, 10),
                   UNUSED, UNUSED, scr(1, 10, 200, 220, 84)])
    # 25 team page panels; 26 team member page (drawFrame + boxes)
    s.frame(boxes=[scr(3, 4, 31, 232, 262), scr(3, 6, 186, 228, 44)])
    parts = [L('LV', 150, 38), L('SKILLS', 64, 153)]
    rows = []
    for r, t in enumerate(['HP', 'MP', 'EXP']):
        y = 56 + r * 16
        rows += [scr(NONE, 150, y, 82, 9), scr(NONE, 86, y + 1, 60, 6)]
        parts.append(L(t, 64, y))
    stats = []
    for k, t in enumerate(['ATK', 'HIT', 'EVA', 'DEF', 'CRI', 'SPD']):
        x, y = (64, 106 + k * 16) if k < 3 else (150, 106 + (k - 3) * 16)
        stats.append(scr(NONE, x + 30, y, 50, 9))
        parts.append(L(t, x, y))
    s.frame(parts=parts,
            boxes=[scr(NONE, 8, 36, 48, 48), scr(NONE, 8, 90, 48, 48), scr(NONE, 64, 36, 49, 13),
                   scr(NONE, 168, 38, 40, 10)] + rows + stats
            + [scr(NONE, 64 + i * 21, 166, 16, 16) for i in range(8)] + [scr(NONE, 8, 190, 224, 36)])
    s.frame(parts=[L('NO MEMBER', 120, 100, GREY)])                          # 27 empty member
    s.frame(parts=[(s.tile(outline(52, 52, YELLOW)), -2, -2)])               # 28 chosen portrait
    # 29 tasks: boxes 0,1 list tabs (cursor 52..54); panels from 2. 30, 31 lists; 32 task text
    task_tabs = [scr(NONE, 8 + i * 112, 34, 108, 18) for i in range(2)]
    s.frame(parts=[L('REPEAT', 8 + 36, 39), L('STORY', 120 + 39, 39)],
            boxes=task_tabs + [scr(3, 4, 31, 232, 24), scr(3, 4, 57, 232, 236)])
    for _ in range(2):
        s.frame(boxes=[scr(NONE, 10, 62, 200, 224), scr(NONE, 216, 62, 8, 224)])
    s.frame(boxes=[scr(NONE, 14, 66, 212, 180), scr(NONE, 14, 264, 212, 18), scr(1, 8, 60, 224, 230)])
    # 33 system menu: boxes 0..5 options, style field = value returned to the script (lastResult); panels from 8
    opts = [scr(i, 70, 90 + i * 26, 100, 22) for i in range(6)]
    s.frame(parts=[L(t, 80, 97 + i * 26) for i, t in enumerate(['STATUS', 'SAVE', 'LOAD', 'SOUND', 'HELP', 'TITLE'])],
            boxes=opts + [UNUSED, UNUSED, scr(1, 60, 80, 120, 170)] + [(3,) + b[1:] for b in opts])
    s.frame(parts=[L('MENU', 210, 308, YELLOW)])                             # 34 map: menu key hint
    # 35 shop: ItemGrid(0 panel, 1 scroll bar, 2 text box), 3 money; panels from 6. 36 amount prompt
    s.frame(parts=[L('GOLD', 10, 251, YELLOW)],
            boxes=[scr(NONE, 8, 34, 200, 160), scr(NONE, 214, 34, 8, 160), scr(NONE, 8, 200, 224, 36),
                   scr(NONE, 40, 251, 80, 10), UNUSED, UNUSED,
                   scr(0, 0, 0, 240, 320), scr(3, 4, 196, 232, 44), scr(3, 4, 244, 232, 22)])
    s.frame(boxes=amount_boxes + [UNUSED] * 4 + [scr(1, 20, 106, 200, 72)])
    # 37 save/load slots (boxes 0..2, panels from 5), 38 not read, 39 row highlight (relative) + pointer
    slot_rows = [scr(NONE, 30, 80 + i * 56, 180, 44) for i in range(3)]
    s.frame(parts=[L('RECORD', 102, 66)],
            boxes=slot_rows + [UNUSED, UNUSED, scr(0, 0, 0, 240, 320), scr(1, 15, 58, 210, 196)]
            + [(3,) + b[1:] for b in slot_rows])
    s.frame()
    s.frame(boxes=[(2, 0, 0, 180, 44)], points=[(0, 6, 16)])
    # 40 volume: box 0 = origin of sprite 13; panels from 5
    s.frame(parts=[L('VOLUME', 102, 130)],
            boxes=[scr(NONE, 50, 152, 140, 16), UNUSED, UNUSED, UNUSED, UNUSED, scr(1, 30, 120, 180, 80)])
    # 41, 42 guide pages: Dialog(box 0 text, box 1 scroll bar); panels from 4
    for _ in range(2):
        s.frame(boxes=[scr(NONE, 20, 30, 192, 260), scr(NONE, 218, 30, 8, 260), UNUSED, UNUSED,
                       scr(1, 10, 20, 222, 280)])
    cursor_frames(s, 16, 16)    # 43..45 slot cursor
    cursor_frames(s, 44, 22)    # 46..48 page tab cursor
    cursor_frames(s, 72, 18)    # 49..51 item tab marker
    cursor_frames(s, 108, 18)   # 52..54 task tab cursor
    assert len(s.frames) == 55
    s.seq([(34, 1)])
    s.write()


if __name__ == '__main__':
    write_cfg()
    write_text_files()
    write_images()
    write_loading()
    write_title()
    write_volume()
    write_menu()
    print('written under', os.path.normpath(ROOT))
