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

    def text(self, s):  # like utf, but "" (read back as null) is allowed
        return self.utf(s) if s else self.short(0)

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


def strip(chars, cw, ch, c, dy):  # one row of cells, a glyph (or a short text) per cell (TiledImage -N columns)
    cv = Canvas(cw * len(chars), ch)
    for i, s in enumerate(chars):
        cv.text(i * cw + (cw - 6 * len(s) + 1) // 2, dy, s, c)
    return cv


# ---------------------------------------------------------------- sprites

class Sprite:
    """SpriteData layout. Boxes are (style, x, y, w, h): GameUtil.getBoxRect reads x,y,w,h
    (+120/+160 when centred) and drawFramePanels draws style 0..3 with GameUtil.drawPanelFrame (any
    other style draws nothing). Points are (a, x, y): getPointId = a, getPointPos = x,y."""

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

# Animation kinds: 0 fade out to x, 1 fade in from x, 2/3/4 tints, 7, 8 flash, other < 10 end at
# once, >= 10 a sprite id whose sequence 0 loops at (x, y).
BLINK_SPRITE = 14     # small blinking marker (write_blink)
ANIM_LOADING = BLINK_SPRITE  # 905 frame 0 box 0 style field -> GameCanvas loading-screen Animation at (0,0)
ANIM_TITLE = BLINK_SPRITE    # 902 frame 10 point 1 -> HomeScreen backdrop Animation at the point
ANIM_BOOT = 1         # cfg bootEffectKind -> boot script `9 50 <kind> 1: fade in from black
# Events named by cfg.par bytes. Negative ids are the scene's own (map) events: global events run
# once only (GameEvent.toScript marks them done), these hooks must repeat.
EVENT_SUMMON = -3     # cfg summonEvent -> Hud: event run after the summon command
EVENT_DEFEAT = -4     # cfg defeatEvent -> Hud: event run when the party is wiped out
EVENT_NO_MONEY = -5   # cfg noMoneyEvent -> Hud/BattleScreen: event run when money/coins are short
ACTOR_STEP = 2        # cfg defaultActorSize -> command 3: default size index (0..4 = 1,2,4,8,16 px a step)
ACTOR_PARAM = 3       # cfg defaultActorParam -> command 3: default param (wander range in tiles)
TEXT_FRAMES = 40      # cfg defaultTextDuration -> DialogBox: frames a `73 / save message stays up
MAIN_MENU_SPRITE = 904  # 902 frame 10 point 0 -> HomeScreen mainMenu sprite (sequence 2 drawn)
HERO_PORTRAITS = [100, 101, 102]  # head.bin -> DialogBox: portraits drawn on the right side

# Battle formulas (GameUtil.formulas), evaluated by BattleUnit.evalFormula as target.evalFormula(attacker):
# \0..\8 = target, \10..\18 = attacker: 0 atk(st7) 1 def(st8) 2 crit(st10) 3 evade(st12) 4 level(st0)
# 5 hit(st11) 6 maxHP(st2) 7 maxMP(st4) 8 maxRage(st6); \21 = |random|, \22/\23 = item values.
FORMULAS = [
    r'\15 - \3 + \21 % 100 - 10',  # 0 monster hit (>=0 hits): hit - evade + d100 - 10 (~90%)   (enemyHitFormula)
    r'\15 - \3 + \21 % 100 - 10',  # 1 hero hit                                                 (heroHitFormula)
    r'\10 - \1 / 2 + \21 % 5',     # 2 monster damage: atk - def/2 + d5                         (enemyDamageFormula)
    r'\10 - \1 / 2 + \21 % 5',     # 3 hero damage                                              (heroDamageFormula)
    r'\12 - \21 % 100 - 1',        # 4 monster crit (>=0 crits, x2): crit% = attacker crit       (enemyCritFormula)
    r'\12 - \21 % 100 - 1',        # 5 hero crit                                                (heroCritFormula)
    r'\10 + \22 - \1 / 2',         # 6 physical skill: atk + power - def/2     (Item formula index)
    r'\22 + \14 * 3 - \1 / 4',     # 7 magic skill: power + caster level*3 - def/4
    r'\22 + \14 * 2',              # 8 heal: power + caster level*2
    r'\6 * \22 / 100',             # 9 percent of the target's max HP
    r'\22',                        # 10 the item's own value
]

# GameUtil.descriptionTable: index -> text (readers in the comments)
DESCRIPTIONS = [
    '已习得！',             # 0 BattleScreen: skill name + this after an upgrade
    '已装备！',             # 1 BattleScreen: card name + this
    '购买了',               # 2 Hud shop: this + name + count + [23]
    '获得金钱',             # 3 BattleScreen sell: ...\n + this + amount + money icon
    '道具已满！',           # 4
    '购买了',               # 5 BattleScreen shop: this + name + count + [23]
    '升级了！',             # 6 Hud: unit name + this
    '获得道具：',           # 7
    '战斗失败……',           # 8 Hud: battle lost text
    '法力不足！',           # 9 Hud: MP too low for the skill
    '没有可用的技能！',     # 10 Hud: no skills
    '无法使用！',           # 11 Hud/BattleScreen: cannot use now
    '战斗胜利！',           # 12
    '该技能无法升级！',     # 13 BattleScreen: skill without a next level
    '等级不足，无法装备！', # 14 learnCard result 1
    '该角色无法装备！',     # 15 learnCard result 2
    '没有可出售的物品！',   # 16
    '金钱不足！',           # 17 BattleScreen/Hud: money short
    '没有可用的道具！',     # 18 Hud: no usable items
    '已经装备了！',         # 19 learnCard result 3
    '获得经验',             # 20
    '该物品无法出售！',     # 21 BattleScreen: not for sale
    '出售',                 # 22 BattleScreen: sell prompt title / sold message prefix
    '个',                   # 23 count unit after the amount
    '怒气不足！',           # 24 Hud: rage too low for the skill
    '读取进度失败！',       # 25 HomeScreen: load failed
    '进度已保存！',         # 26 saved
    '这里无法存档！',       # 27 save refused (saveMode 0)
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
    '返回',                 # 45
    '（',                   # 46 BattleScreen: skill name + this + level + [47]
    '级）',                 # 47
]

TIPS = [  # GameUtil.loadingTips: GameCanvas loading screen, one at random
    '按5键或确认键可以调查和对话。',
    '在菜单中更换装备可以提升角色能力。',
    '暴击会造成双倍伤害。',
    '记得经常存档哦！',
    '点数可以用来升级技能。',
]

# GameUtil.growthTable: level-up gains, RpgGame.levelUp matches column 0 with template indexes[2]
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
    o.byte(5)             # equipSlotCount: equipment slots (BattleUnit.equipped, 903 frame 1 boxes 1..5)
    o.byte(0).byte(0)     # x x
    o.byte(EVENT_SUMMON)  # summonEvent: Hud runEvent after the summon command
    o.byte(EVENT_DEFEAT)  # defeatEvent: Hud runEvent when the party is wiped out
    o.byte(EVENT_NO_MONEY)  # noMoneyEvent: Hud/BattleScreen runEvent when money/coins are short
    o.byte(3)             # heroDamageFormula: hero damage formula (formulas; BattleUnit.isEnemy = monster)
    o.byte(2)             # enemyDamageFormula: monster damage formula
    o.byte(0).byte(0)     # x x
    o.byte(5)             # heroCritFormula: hero crit formula
    o.byte(4)             # enemyCritFormula: monster crit formula
    o.byte(1)             # heroHitFormula: hero hit formula
    o.byte(0)             # enemyHitFormula: monster hit formula
    o.byte(ACTOR_STEP)    # defaultActorSize: command 3 default size index
    o.byte(ACTOR_PARAM)   # defaultActorParam: command 3 default param
    o.byte(TEXT_FRAMES)   # defaultTextDuration: DialogBox duration when a script gives 0
    o.byte(ANIM_BOOT)     # bootEffectKind: kind of boot effect 50 (RpgGame.init)
    o.byte(0)             # x
    # Hud.arrangeUnits battle formation: first column at x=formationX (enemies; heroes at 240-x), y=formationY;
    # slots 1,2 step (slotStepX, slotStepY); slot 3 starts a column at (columnOffsetX, columnOffsetY) from the
    # first; slot 4 steps (backSlotStepX, backSlotStepY). Enemies: (70,150) (58,186) (46,222) (30,168) (18,204).
    for v in (70, 150, -40, 18, -12, 36, -12, 36):  # formationX/Y columnOffsetX/Y slotStepX/Y backSlotStepX/Y
        o.short(v)
    o.strings([])                 # messageTexts: no reader
    o.int(0xFFFFFF)               # textColor: GameUtil.drawWrappedText, DialogBox, menus (on dark panels)
    o.int(0xFFE060)               # highlightColor: "\b" escape
    o.int(0x000000)               # shadowColor: outline of "\f" text
    o.int(0).int(0)               # x x
    for c in (0xFFFFFF, 0xFF5050, 0x60FF60, 0x60A0FF, 0xFFE060,   # colorPalette: "\0".."\9" escapes
              0xFFA040, 0x60FFFF, 0xFF80FF, 0xB0B0B0, 0xA0FFA0):
        o.int(c)
    o.strings(FORMULAS)           # formulas: battle formulas (BattleUnit.evalFormula)
    o.byte(0).byte(0).byte(0).byte(0)  # x x x x
    o.byte(0)                     # spriteAliases: sprite -> shared sheet rows (none; every sprite has its image)
    o.strings(TIPS)               # loadingTips: loading tips
    o.byte(len(GROWTH))           # growthTable: growth rows of 8 bytes
    for row in GROWTH:
        for v in row:
            o.byte(v)
    o.byte(0)                     # coordTable: no reader
    o.strings(DESCRIPTIONS)       # descriptionTable
    o.byte(0)                     # valueTable: no reader
    save('/bin/cfg.par', o.b)


def write_text_files():
    # GameUtil.rightPortraits (first ';' row, ',' cells): DialogBox portrait keys shown right-aligned
    save('/bin/head.bin', (','.join(str(v) for v in HERO_PORTRAITS) + ';').encode('ascii'))
    # HomeScreen/BattleScreen read two strings with XOR off: about (action 3, state 41), help (4, 42)
    save('/bin/help.bin', Out(xor=False).utf(ABOUT).utf(HELP).b)
    # HomeScreen news page, XOR off: byte n, n x (text, link, image name)
    o = Out(xor=False).byte(len(NEWS))
    for item in NEWS:
        for s in item:
            o.utf(s)
    save('/news', o.b)


def write_music():
    # Overlay plays /music/n.mid for the tracks RpgGame.setMusicTrack asks for: 0 title, 1 battle (the
    # data sets no map track with `39). Blank: a standard MIDI file, format 0, one track, 96 ticks a beat,
    # holding one bar of rest and the end of track (MicroEmulator loops by restarting at that end).
    track = b'\x83\x00\xff\x2f\x00'
    for n in (0, 1):
        save('/music/%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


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
    plates = Canvas(49, 104)                                       # system/1 (49x13): name plates by template nameTiles[0]
    for i in range(8):
        t = PLATES[i] if i < len(PLATES) else '#%d' % i
        plates.fill(0, i * 13, 49, 13, rgb(0x403020)).rect(0, i * 13, 49, 13, GOLD).text(25 - 3 * len(t), i * 13 + 3, t, WHITE)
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
            points=[pt(MAIN_MENU_SPRITE, 78, 146), pt(ANIM_TITLE, 0, 0)])  # backdrop at (0,0), as 905's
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
    s.frame(parts=[at(s.tile(Canvas(174, 154, rgb(0x10203A))), 60, 32),     # 27 empty member: covers 26's labels
                   L('NO MEMBER', 120, 100, GREY)])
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
    s.frame(parts=[L(t, 80, 97 + i * 26) for i, t in enumerate(['STATUS', 'SAVE', 'LOAD', 'SOUND', 'ABOUT', 'TITLE'])],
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


# ---------------------------------------------------------------- world data: one scene, its people and the battles

def script(*rows):
    """A script as the ';'/' ' table readers take it (GameUtil.parseTable): cell 0 of each row is
    `N, cells are split on spaces (so texts hold none), and every row ends with ';'."""
    for r in rows:
        assert r.startswith('`') and ';' not in r, r
    return ''.join(r + ';' for r in rows)


def row(values):  # a short/int list (GameUtil.readShortArray: row 0 of a ';'/' ' table), "" = null
    return ' '.join(str(v) for v in values) + ';' if values else ''


def px(cell):  # tile -> pixel
    return cell * 16


SCENE = 1             # /scene/1.sce
MAP = 1               # /mapdata/1.map
TILESET = 1           # mappic/1.png: 16x16 cells, map byte v = cell v-1
CHASE_BG = 1000       # mappic/1000.png: ChaseMover battles always use it
BOSS_BG = 1001        # mappic/1001.png: the fixed battle
PLAYER_SPRITE = 30
SMS_ITEM = 1          # `67 1 1 <-> game.jad SMS-Billing-Code1
PORTRAIT_ELDER, PORTRAIT_MERCHANT = 103, 104  # dialog portraits (images /103.png ...), left side
HERO_SPRITE = 540     # battle unit sprites: 501..999 are .sp3, so its points carry Hud commands
FIRE_ANIM, POTION_ANIM, WINDOW_SPRITE = 501, 44, 45
START = (10, 10)      # player start tile

# map: 20x20 tiles, tile numbers = tileset cell + 1
GRASS, WALL, PATH, MARK = 1, 2, 3, 4
MAP_COLS, MAP_ROWS = 20, 20
INNER_WALLS = [(c, 12) for c in (2, 3, 4)] + [(c, 11) for c in (14, 15, 16, 17)] + [(7, r) for r in (7, 8)]
SIGN, EXIT = (10, 13), (18, 18)

# scene events (`7 -id, and the negative ids of cfg.par and key bindings)
EV_KEYS, EV_HEAL, EV_MENU, EV_SYSTEM, EV_KEY_ITEM = 1, 6, 7, 8, 9
SCENE_EVENTS = [
    (EV_KEYS, script('`73 左软键：菜单。右软键：系统。')),               # keys 1,3,7,9 (bound to -1)
    (-EVENT_SUMMON, script('`73 召唤死神！', '`102')),                  # summon: every monster falls
    (-EVENT_DEFEAT, script('`108 %d' % -EV_HEAL)),                      # defeat: heal once the map is back
    (-EVENT_NO_MONEY, script('`0 -1 钱不够了，去打怪物赚钱吧。')),
    (EV_HEAL, script('`108 0', '`63', '`0 -1 你在村里醒来，体力已经恢复。')),
    (EV_MENU, script('`107 1')),                                        # left soft key: full menu
    (EV_SYSTEM, script('`107 0', '`49 `44',                             # right soft key: 903 frame 33 list
                       '`19 0', '`107 1', '`24', '`19 1', '`107 2', '`24', '`19 2', '`107 3', '`24',
                       '`19 3', '`107 4', '`24', '`19 4', '`107 5', '`24', '`19 5', '`40', '`24', '`23')),
    (EV_KEY_ITEM, script('`0 -1 一把旧钥匙，上面刻着“测试”二字。')),   # "use" of key item 601
]

SCENE_SCRIPT = script(
    '`5 1',                                   # menu bar shown (and a fade in)
    '`75 301 302',                            # battle shop (Hud needs it; not saved)
    '`11 -1 -1 -1 -1 %d %d' % (-EV_MENU, -EV_SYSTEM),
    '`31 %d %d %d 1' % (HERO_PORTRAITS[0], PORTRAIT_ELDER, PORTRAIT_MERCHANT))

ENCOUNTERS = '70,50/30,50,52/'            # weight,monster ids... (weights sum to 100)


def npc(aid, col, row_, sprite, talk='', mover='still', kind=1, face=2, step=1, param=0, queue=''):
    return dict(id=aid, x=px(col), y=px(row_), sprite=sprite, talk=talk, mover=mover, type=kind,
                face=face, step=step, param=param, queue=queue)


ELDER, WANDERER, WALKER, SLIME, MAGE, MERCHANT, SMS_NPC, OGRE_NPC = 10, 11, 12, 13, 14, 15, 16, 17
ACTORS = [
    npc(ELDER, 6, 5, 31, script(   # still NPC: portrait, 2-way choice, lastResult branch, flag 1
        '`47 `28[1]=1', '`0 %d 龙的故事你已经听过啦。' % PORTRAIT_ELDER, '`48',
        '`47 `28[1]=0', '`91 %d 年轻人，要听听村子的故事吗？ 要听|不用了' % PORTRAIT_ELDER,
        '`47 `44=0', '`0 %d 很久以前，这里住着一条龙……' % PORTRAIT_ELDER, '`1 `28[1]=1',
        '`79 1 3', '`79 1 %d %d 0' % (SCENE, ELDER), '`48',
        '`47 `44=1', '`0 %d 那就下次再说吧。' % PORTRAIT_ELDER, '`48', '`48')),
    npc(WANDERER, 15, 14, 32, script('`0 -1 我在村里散步。'), mover='auto', param=2),
    npc(WALKER, 3, 16, 34, script('`0 -1 巡逻中，一切正常！'), mover='serial', face=1,
        queue=script('`51 64', '`50 1', '`51 -64', '`50 1')),
    npc(SLIME, 16, 3, 33, kind=2, mover='chase'),   # type 2: chase, contact starts a battle
    npc(MAGE, 12, 5, 35, script(
        '`0 -1 看我的魔法！', '`9 60 8 1 1 0 16777215', '`38 1', '`18 30', '`38 0',
        '`9 60 0 1 1 0', '`9 60 1 1 1 0',
        '`116 1 %d -100 120 0 70 120 0 0 0 5' % WINDOW_SPRITE, '`18 40', '`116 1', '`0 -1 表演结束。')),
    npc(MERCHANT, 3, 8, 36, script(
        '`0 %d 欢迎光临，看看需要什么。' % PORTRAIT_MERCHANT, '`46 301 302 201 202', '`0 %d 欢迎再来！' % PORTRAIT_MERCHANT)),
    npc(SMS_NPC, 16, 8, 37, script(
        '`0 -1 这里可以购买“勇者之证”。', '`67 %d 1' % SMS_ITEM,
        '`47 `44=1', '`0 -1 购买成功，感谢支持！', '`48', '`47 `44=0', '`0 -1 购买没有成功。', '`48')),
    npc(OGRE_NPC, 10, 3, 38, script(
        '`91 -1 想挑战食人魔吗？ 挑战|算了', '`47 `44=0', '`70 1 %d 1 51' % BOSS_BG,
        '`47 `44=0', '`0 -1 哈哈，你还太弱了！', '`48', '`48')),
]

TRIGGERS = [  # (id, kind 2 = tile centre, tile, script)
    (1, 2, SIGN, script('`76 这里是测试村|欢迎你的到来')),
    (2, 2, EXIT, script('`91 -1 要离开游戏吗？ 离开|留下', '`47 `44=0', '`69', '`48')),
]

EVENTS = [  # /bin/event.bin: global events, each runs once
    (0, script('`1 `13[16]', '`1 `28[32]', '`1 `104[4]',          # new game (HomeScreen `7 0)
               '`26 1', '`29 301 3 302 1 201 1 202 1 601 1', '`1 `87=300', '`1 `30=20',
               '`106 %d 0' % PLAYER_SPRITE, '`37 2', '`6 %d %d %d 2' % (SCENE, px(START[0]), px(START[1])))),
    (1, ''),                                                          # run after a save is loaded
]

# property.bin units: id, name, sprite, portrait image, class (growthTable row), sprite 3 icon sequence,
# stats 0..15 (level, HP, maxHP, MP, maxMP, SP, maxSP, atk, def, speed, crit, hit, evade, money,
# exp, coins), name plate (system/1 tile), skills, drops (item, chance %)
UNITS = [
    (1, '勇者', HERO_SPRITE, 110, 0, 1, [1, 60, 60, 20, 20, 0, 100, 12, 5, 10, 5, 10, 5, 0, 0, 0], 0, [401, 404], []),
    (50, '史莱姆', 41, 111, 90, 2, [1, 30, 30, 0, 1, 0, 1, 8, 2, 5, 0, 5, 0, 10, 3, 1], 1, [], [301, 30]),
    (51, '食人魔', 42, 112, 91, 3, [10, 400, 400, 0, 1, 0, 1, 40, 20, 20, 5, 20, 10, 100, 50, 5], 2, [], []),
    (52, '野狼', 43, 113, 92, 4, [2, 40, 40, 0, 1, 0, 1, 10, 3, 12, 5, 8, 2, 15, 4, 2], 3, [], [302, 20]),
]
PLATES = ['HERO', 'SLIME', 'OGRE', 'WOLF']  # system/1 tiles by the units' plate index
UNIT_LOOKS = {HERO_SPRITE: (24, 32, 0x3060D0), 41: (24, 18, 0x40C040), 42: (32, 40, 0x905030), 43: (28, 20, 0x909090)}

# ItemInfo.bin: id, type, name, description, price, iconCoords, statsCoords (see the readers:
# 0 card [icon, slot, class, min level, (bonus code, amount)...]; 1 consumable [icon, kind,
# keeps turn, targets, (stat, amount, extra, formula)...]; 2 skill [icon, side, targets, amount,
# power, pool 1 MP/else SP, cost, formula, next level, level]; 3 key [icon, event, sellable])
ITEMS = [
    (201, 0, '铁剑', '攻击+5', 100, [-1], [3, 0, -1, 1, 2, 5]),
    (202, 0, '皮甲', '防御+4，体力上限+20', 80, [-1], [5, 1, -1, 1, 3, 4, 0, 20]),
    (301, 1, '药草', '恢复50点体力', 20, [POTION_ANIM, 0, 1], [1, 1, 1, 1, 0, 50, -1, -1]),
    (302, 1, '魔法水', '恢复20点法力', 30, [POTION_ANIM, 0, 1], [8, 1, 1, 1, 1, 20, -1, -1]),
    (401, 2, '火球术', '消耗法力的火焰攻击', 0, [FIRE_ANIM, 0, 1], [2, 0, 1, 0, 20, 1, 5, 7, 402, 1]),
    (402, 2, '火球术', '更强的火焰攻击', 10, [FIRE_ANIM, 0, 1], [2, 0, 1, 0, 35, 1, 8, 7, -1, 2]),
    (404, 2, '重击', '消耗怒气的猛击', 0, [-1, 0, 1], [6, 0, 1, 0, 10, 0, 20, 6, -1, 1]),
    (601, 3, '旧钥匙', '村长给的钥匙', 0, [-1], [4, -EV_KEY_ITEM, 0]),
]

# task.bin: id, kind (2/3 shown, else hidden), repeatable (left list) or not (right), name, body,
# details, quest marks (actor, scene, mark tile + 1)
TASKS = [
    (1, 2, 0, '拜访村长', '村长好像有话要对你说。', '地点：测试村', [(ELDER, SCENE, 1)]),
    (2, 3, 1, '消灭史莱姆', '打倒村子里游荡的史莱姆。', '奖励：金钱', []),
    (3, 0, 1, '秘密任务', '还不能告诉你。', '？？？', []),
]


def write_world():
    o = Out().short(len(EVENTS))
    for eid, text in EVENTS:
        o.short(eid).byte(0).byte(0).byte(1 if text else 0)
        if text:
            o.utf(text)
    save('/bin/event.bin', o.b)

    o = Out().short(len(UNITS))
    for uid, name, sprite, face, cls, icon, stats, plate, skills, drops in UNITS:
        o.short(uid).utf(name).text(row([sprite, face, cls, icon] + stats)).text(row([plate]))
        o.text(row(skills)).text(row(drops))
    save('/bin/property.bin', o.b)

    o = Out().short(len(ITEMS))
    for iid, kind, name, desc, price, icon, stats in ITEMS:
        o.short(iid).byte(kind).utf(name).utf(desc).int(price).text(row(icon)).text(row(stats))
    save('/bin/ItemInfo.bin', o.b)

    o = Out().short(len(TASKS))
    for tid, kind, repeat, name, body, details, marks in TASKS:
        o.short(tid).byte(kind).byte(repeat).utf(name).utf(body).utf(details).short(len(marks))
        for m in marks:
            for v in m:
                o.short(v)
    save('/bin/task.bin', o.b)

    o = Out().short(TILESET).short(MAP).text(ENCOUNTERS).byte(1).text(SCENE_SCRIPT).byte(len(ACTORS))
    for a in ACTORS:  # Actor(id, type, state 0, size index, sprite, mover, queue, param, talk script)
        o.byte(a['id']).short(a['x']).short(a['y']).text(a['talk']).byte(a['type']).text('')
        o.byte(a['face']).byte(0).utf(str(a['sprite'])).text(a['queue']).utf(a['mover'])
        o.byte(a['step']).byte(a['param']).byte(0)
    o.byte(len(TRIGGERS))
    for tid, kind, (col, row_), text in TRIGGERS:
        o.byte(tid).byte(kind).short(px(col)).short(px(row_)).short(16).short(16).utf(text)
    o.byte(len(SCENE_EVENTS))
    for eid, text in SCENE_EVENTS:
        o.byte(eid).byte(0).byte(0).utf(text)
    save('/scene/%d.sce' % SCENE, o.b)

    tiles, walls = [], []
    for r in range(MAP_ROWS):
        for c in range(MAP_COLS):
            wall = c in (0, MAP_COLS - 1) or r in (0, MAP_ROWS - 1) or (c, r) in INNER_WALLS
            walls.append(255 if wall else 0)  # collision: 255 wall, else a height
            tiles.append(WALL if wall else MARK if (c, r) in (SIGN, EXIT) else PATH if START[0] in (c, r) else GRASS)
    o = Out().int(MAP_COLS).int(MAP_ROWS).byte(0)  # cols, rows, no overlay layer
    o.raw(bytes(tiles)).raw(bytes(len(tiles))).raw(bytes(walls)).short(0)  # tiles, transforms, collision, no decor
    save('/mapdata/%d.map' % MAP, o.b)


# ---------------------------------------------------------------- world images and sprites

DARK = (20, 20, 30, 255)
SKIN = rgb(0xF0C8A0)


def person(body, face, stepping, head=SKIN, hair=rgb(0x503020)):
    """16x24 walker frame: face 0 up, 1 right, 2 down, 3 left; stepping moves the legs."""
    cv = Canvas(16, 24)
    cv.fill(2, 9, 12, 11, body).rect(2, 9, 12, 11, DARK)
    legs = ((3, 20), (10, 19)) if stepping else ((4, 20), (9, 20))
    for x, y in legs:
        cv.fill(x, y, 3, 4, DARK)
    cv.fill(3, 0, 10, 10, head).rect(3, 0, 10, 10, DARK)
    cv.fill(4, 1, 8, 9 if face == 0 else 3, hair)
    for x in {1: (10,), 2: (5, 9), 3: (4,)}.get(face, ()):
        cv.fill(x, 5, 2, 2, DARK)
    return cv


def write_walker(sid, body, **look):  # Actor.updateFrame: sequence state*4 + facing; 0-3 stand, 4-7 walk
    s = Sprite(sid)
    for stepping in (False, True):
        for face in range(4):
            s.frame(parts=[(s.tile(person(rgb(body), face, stepping, **look)), 0, -8)])  # 16x16 footprint at (0,0)
    for face in range(4):
        s.seq([(face, 8)])
    for face in range(4):
        s.seq([(4 + face, 4), (face, 4)])
    s.write()


def write_map_sprites():
    write_walker(PLAYER_SPRITE, 0x3060D0)
    write_walker(31, 0x806040, hair=rgb(0xE0E0E0))    # elder
    write_walker(32, 0x40A040)                         # wanderer
    write_walker(33, 0xD03030, head=rgb(0xD03030), hair=rgb(0x801010))  # map monster
    write_walker(34, 0x707070, hair=rgb(0x303030))    # guard walking
    write_walker(35, 0x8040C0, hair=rgb(0x8040C0))    # mage
    write_walker(36, 0xD0A030)                         # merchant
    write_walker(37, 0x30B0B0)                         # SMS seller
    write_walker(38, 0x603020, head=rgb(0x905030))    # ogre keeper

    s = Sprite(6)  # marker over actors, drawn at (x, y - height): sequence 1 = the talk marker
    arrow = Canvas(8, 6)
    for i in range(4):
        arrow.fill(i, i, 8 - 2 * i, 1, WHITE)
    bubble = Canvas(9, 11, YELLOW).rect(0, 0, 9, 11, DARK).fill(4, 2, 1, 5, DARK).fill(4, 8, 1, 1, DARK)
    s.frame(parts=[(s.tile(arrow), 4, -8)])
    s.frame(parts=[(s.tile(bubble), 4, -12)])
    s.frame()
    s.seq([(0, 10)])
    s.seq([(1, 8), (2, 4)])
    s.write()

    s = Sprite(BLINK_SPRITE)  # loading screen and title backdrop Animation: a blinking diamond
    diamond = Canvas(9, 9)
    for i in range(5):
        diamond.fill(4 - i, i, 2 * i + 1, 1, YELLOW).fill(4 - i, 8 - i, 2 * i + 1, 1, YELLOW)
    s.frame(parts=[(s.tile(diamond), 115, 300)])
    s.frame()
    s.seq([(0, 8), (1, 8)])
    s.write()

    s = Sprite(WINDOW_SPRITE)  # command 116 window, screen coordinates
    s.frame(parts=[(s.tile(Canvas(100, 40, rgb(0x202050)).rect(0, 0, 100, 40, GOLD).text(35, 16, 'MAGIC', YELLOW)), 0, 0)])
    s.seq([(0, 1)])
    s.write()


def face_image(name, bg, skin, hair, eyes=DARK):  # 48x48 portrait
    cv = Canvas(48, 48, rgb(bg)).rect(0, 0, 48, 48, WHITE)
    cv.fill(12, 8, 24, 30, skin).fill(12, 6, 24, 8, hair).fill(17, 20, 4, 4, eyes).fill(28, 20, 4, 4, eyes)
    image(name, cv.fill(20, 30, 8, 2, DARK).fill(8, 38, 32, 10, hair))


def write_world_images():
    t = Canvas(64, 16)  # tileset: grass, wall, path, marked tile
    t.fill(0, 0, 16, 16, rgb(0x3A8A3A)).fill(3, 4, 1, 1, rgb(0x2A6A2A)).fill(11, 9, 1, 1, rgb(0x2A6A2A))
    t.fill(16, 0, 16, 16, rgb(0x707070)).rect(16, 0, 16, 16, rgb(0x404040)).fill(16, 7, 16, 1, rgb(0x404040))
    t.fill(32, 0, 16, 16, rgb(0xC8B070)).fill(48, 0, 16, 16, rgb(0x3A8A3A)).fill(52, 4, 8, 8, YELLOW).rect(52, 4, 8, 8, DARK)
    image('mappic/%d' % TILESET, t)
    for bg, top, ground in ((CHASE_BG, 0x6090D0, 0x408040), (BOSS_BG, 0x301020, 0x603030)):  # 240x320 battle backgrounds
        image('mappic/%d' % bg, Canvas(240, 320, rgb(top)).fill(0, 120, 240, 200, rgb(ground)))
    face_image(str(HERO_PORTRAITS[0]), 0x203060, SKIN, rgb(0x503020))
    face_image(str(PORTRAIT_ELDER), 0x403020, SKIN, rgb(0xE0E0E0))
    face_image(str(PORTRAIT_MERCHANT), 0x504010, SKIN, rgb(0xD0A030))
    for uid, name, sprite, face, cls, icon, stats, plate, skills, drops in UNITS:  # unit portraits
        w, h, c = UNIT_LOOKS[sprite]
        face_image(str(face), 0x202020, rgb(c), rgb(c), WHITE if uid != 1 else DARK)
    image('system/4', Canvas(12, 10).fill(0, 0, 12, 2, YELLOW).fill(2, 2, 8, 3, YELLOW).fill(4, 5, 4, 3, YELLOW))  # target cursor
    image('system/6', strip(list('0123456789+-') + ['MI', 'SS', ''], 12, 14, rgb(0xFF6060), 3))  # damage, 12-14 "MISS"
    image('system/7', strip(list('0123456789+-'), 10, 14, rgb(0x60A0FF), 3))    # MP changes
    image('system/10', strip(list('0123456789+-') + ['CR', 'IT'], 12, 14, rgb(0x60FF60), 3))  # heal/rage, 12-13 "CRIT"
    image('system/19', Canvas(12, 24).fill(1, 1, 10, 10, rgb(0x4080F0)).fill(1, 13, 10, 10, rgb(0xF0A030)))  # MP, SP icons
    marks = Canvas(48, 16)  # system/24: quest marks, tile = variant - 1
    for i, c in enumerate((YELLOW, GREY, rgb(0x60FF60))):
        marks.fill(i * 16 + 6, 1, 4, 9, c).fill(i * 16 + 6, 12, 4, 3, c)
    image('system/24', marks)


def write_battle_sprites():
    s = Sprite(1)  # command menu at (120,160): sequence = highlighted command
    names = ['CALL', 'ATK', 'SHOP', 'ITEM', 'SKILL']   # 0 up, 1 centre, 2 right, 3 down, 4 left
    spots = [(0, -34), (0, 0), (54, 0), (0, 34), (-54, 0)]
    boxes = [[s.tile(Canvas(50, 18, rgb(0x202040)).rect(0, 0, 50, 18, c).text(25 - 3 * len(n), 6, n, c)) for n in names]
             for c in (GREY, YELLOW)]
    for sel in range(5):
        s.frame(parts=[(boxes[i == sel][i], x - 25, y - 9) for i, (x, y) in enumerate(spots)],
                points=[(0, -34, -34)])  # point 0: where sprite 2 is drawn
        s.seq([(sel, 1)])
    s.write()

    s = Sprite(2)  # summon hint next to CALL: 0 idle, 1 while CALL is highlighted
    s.frame(parts=[(s.tile(Canvas(6, 6, GREY)), -3, -3)])
    s.frame(parts=[(s.tile(Canvas(6, 6, YELLOW)), -3, -3)])
    s.frame()
    s.seq([(0, 1)])
    s.seq([(1, 4), (2, 4)])
    s.write()

    s = Sprite(3)  # 0 turn marker, N unit icons (property indexes[3])
    s.frame(parts=[(s.tile(outline(18, 18, YELLOW)), -17, -1)])
    s.seq([(0, 1)])
    for uid, name, sprite, face, cls, icon, stats, plate, skills, drops in UNITS:
        s.frame(parts=[(s.tile(Canvas(16, 16, rgb(UNIT_LOOKS[sprite][2])).rect(0, 0, 16, 16, WHITE)), -16, 0)])
        assert icon == len(s.seqs)
        s.seq([(len(s.frames) - 1, 1)])
    s.write()

    def once(sid, tiles, ticks=3):  # one frame per (tile, x, y) part, played in order
        sp = Sprite(sid)
        for t in tiles:
            sp.frame(parts=[(sp.tile(t[0]), t[1], t[2])], boxes=t[3:])
        sp.seq([(i, ticks) for i in range(len(tiles))])
        sp.write()

    def blob(size, c):
        return Canvas(size, size, rgb(c, 200)).rect(0, 0, size, size, WHITE)

    once(10, [(blob(16, 0x808080), -8, -20), (blob(24, 0xA0A0A0), -12, -24), (blob(8, 0x606060), -4, -16)])  # monster falls
    once(11, [(outline(36, 44, rgb(0x60FFFF)), -18, -42), (outline(32, 40, WHITE), -16, -40)])  # cast glow (loops)
    once(12, [(blob(12, 0xFFFFFF), -6, -6), (blob(6, 0xFFE060), -3, -3)], 2)  # hit spark
    hit = (NONE, 0, 0, 1, 1)  # any box makes a step a hit step
    once(POTION_ANIM, [(blob(10, 0x60FF60), -5, -30), (blob(20, 0x60FF60), -10, -36, hit), (blob(10, 0xA0FFA0), -5, -30)])
    once(FIRE_ANIM, [(blob(12, 0xFF8000), -6, -24), (blob(28, 0xFF4000), -14, -34, hit), (blob(16, 0x604040), -8, -28)])
    for k in range(20, 29):  # Animation kinds 20..28 started by unit sprite points: screen flashes at (0,0)
        c = (0xFF4040, 0xFFFF60, 0x60FF60, 0x60FFFF, 0x6060FF, 0xFF60FF, 0xFFFFFF, 0xFFA040, 0xA0A0A0)[k - 20]
        sp = Sprite(k)
        sp.frame(parts=[(sp.tile(Canvas(240, 4, rgb(c, 160))), 0, 150)])
        sp.frame(parts=[(sp.tile(Canvas(240, 12, rgb(c, 120))), 0, 146)])
        sp.seq([(0, 2), (1, 2)])
        sp.write()

    for sprite, (w, h, c) in UNIT_LOOKS.items():  # battle units, drawn at their feet (posX, posY)
        hero = sprite == HERO_SPRITE
        s = Sprite(sprite)
        left = hero  # heroes stand on the right facing left
        body = Canvas(w, h, rgb(c)).rect(0, 0, w, h, DARK).fill(3 if left else w - 7, 4, 4, 4, WHITE)
        hurt = Canvas(w, h, rgb(0xFF4040)).rect(0, 0, w, h, DARK)
        down = Canvas(w + 8, h // 3, rgb(c)).rect(0, 0, w + 8, h // 3, DARK)
        glow = Canvas(w, 6, rgb(0x60FFFF))
        blade = Canvas(14, 4, WHITE)
        b, hu, dn, gl, bl = [s.tile(t) for t in (body, hurt, down, glow, blade)]
        x0, bx = -w // 2, (-w // 2 - 12 if left else w // 2 - 2)
        anchor = [(0, 0, -h - 4), (0, 0, -h // 2)]  # point 0 popups/cursor, point 1 hit sparks
        bar = [] if hero else [(NONE, -12, -h - 8, 25, 4)]  # monsters: box 0 = HP bar (length 24, 3 high)
        s.frame(parts=[(b, x0, -h)], boxes=bar, points=anchor)              # 0 idle
        s.frame(parts=[(b, x0, -h - 2)])                                    # 1 step
        s.frame(parts=[(b, x0, -h), (bl, bx, -h // 2)], boxes=[hit])        # 2 strike (hit step)
        s.frame(parts=[(b, x0, -h), (gl, x0, -h - 8)])                      # 3 cast
        s.frame(parts=[(hu, x0 + (4 if left else -4), -h)])                # 4 hurt
        s.frame(parts=[(dn, x0 - 4, -h // 3)])                              # 5 down
        s.frame(parts=[(b, x0, -h - 4)], points=[(20, 0, 0)])               # 6 skill start: Animation kind 20
        s.frame(parts=[(b, x0, -h), (bl, bx, -h // 2 - 4)], boxes=[hit])    # 7 skill hit
        s.frame(parts=[(b, x0, -h)], points=[(29, 0, 0)])                   # 8 skill end: remove the Animation
        for steps in ([(0, 6)], [(1, 2)] * 4, [(1, 2), (2, 3), (1, 2)], [(3, 4), (3, 4)], [(4, 4)], [(5, 8)],
                      [(6, 3), (7, 3), (7, 3), (8, 3)]):  # idle, run in (4 steps), attack, cast, hurt, down, skill
            s.seq(steps)
        s.write()


def write_layout():  # 901: battle screen layout read by Hud (frames as Hud reads them)
    s = Sprite(901)
    L = lambda t, x, y, c=WHITE: at(s.tile(label(t, c)), x, y)
    s.frame(boxes=[scr(1, 0, 240, 240, 80)])                                           # 0 info panel
    gauges = [pt(0, 82, 264), pt(0, 82, 280), pt(0, 82, 296)]
    s.frame(parts=[L('HP', 62, 263), L('MP', 62, 279), L('SP', 62, 295)],             # 1 hero info
            boxes=[scr(NONE, 186, 262, 50, 9), scr(NONE, 186, 278, 50, 9), scr(NONE, 186, 294, 50, 9),
                   scr(NONE, 62, 245, 49, 13)],
            points=gauges + [pt(0, 32, 314)])
    s.frame(parts=[L('HP', 62, 263)], boxes=[scr(NONE, 186, 262, 50, 9)],              # 2 monster info
            points=[gauges[0], pt(0, 32, 314)])
    s.frame(boxes=[scr(NONE, 0, 5, 240, 18), scr(NONE, 20, 26, 196, 16), scr(2, 0, 0, 240, 46)])  # 3 top bar
    s.frame(boxes=[scr(NONE, 16, 56, 186, 120), scr(NONE, 206, 56, 8, 120), scr(NONE, 16, 184, 208, 40),  # 4 skills
                   scr(NONE, 16, 230, 12, 12), scr(NONE, 34, 230, 80, 12), UNUSED, UNUSED, scr(1, 8, 48, 224, 200)])
    s.frame(boxes=[scr(NONE, 16, 56, 186, 119), scr(NONE, 206, 56, 8, 119), scr(NONE, 16, 184, 208, 40),  # 5 items
                   UNUSED, UNUSED, scr(1, 8, 48, 224, 190)])
    s.frame(parts=[L('GOLD', 16, 230, YELLOW)],                                         # 6 shop
            boxes=[scr(NONE, 16, 56, 186, 119), scr(NONE, 206, 56, 8, 119), scr(NONE, 16, 184, 208, 40),
                   scr(NONE, 60, 230, 100, 9), UNUSED, UNUSED, scr(1, 8, 48, 224, 196)])
    s.frame(boxes=[scr(NONE, 40, 120, 160, 18), scr(NONE, 40, 144, 160, 9), scr(NONE, 40, 160, 160, 9),  # 7 buy
                   UNUSED, UNUSED, scr(1, 30, 110, 180, 64)])
    s.frame(boxes=[scr(NONE, 20, 60, 0, 0), scr(NONE, 20, 0, 180, 80), scr(NONE, 204, 0, 8, 80),  # 8 results
                   scr(1, 10, 50, 220, 220)])
    s.seq([(0, 1)])
    s.write()

if __name__ == '__main__':
    write_cfg()
    write_text_files()
    write_music()
    write_images()
    write_loading()
    write_title()
    write_volume()
    write_menu()
    write_world()
    write_world_images()
    write_map_sprites()
    write_battle_sprites()
    write_layout()
    print('written under', os.path.normpath(ROOT))
