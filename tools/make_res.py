#!/usr/bin/env python3
# 资源写出器：生成 src/main/resources/res/ 下的全部资源文件（二进制格式见各加载器）。
# 图片是空白占位图（单色 PNG），角色的帧是纯色矩形加判定框。改过这里后运行：python3 tools/make_res.py
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def s16(v): return struct.pack('>H', v & 0xFFFF)
def s32(v): return struct.pack('>i', v)
def u8(v): return struct.pack('>B', v & 0xFF)
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def write(path, data):
    full = os.path.join(RES, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)

def png(w, h, rgb):
    """单色的调色板 PNG（空白占位图）。"""
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\x00' + b'\x00' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def midi():
    """一小段循环用的 MIDI：四个音。"""
    trk = b''
    for n in (60, 64, 67, 72):
        trk += bytes([0, 0x90, n, 90, 0x60, 0x80, n, 0])
    trk += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def texts(lst):
    """<n>_texts.bin：s16 个数 + 每条 UTF。"""
    return s16(len(lst)) + b''.join(utf(t) for t in lst)

# ---------------------------------------------------------------- 角色（<n>.bin 与 <n>_ads.bin）
RECT = 6666          # 实心矩形片段，颜色 (x<<16)|(y&0xffff)
BOX = 6410           # 判定框片段：6410 + 类型
TEXT = 6667          # 文字片段：6667 + 文字号

class Context:
    """一个 GameContext 的角色数据：片段表 + 256 个角色槽。"""
    def __init__(self, slots=256):
        self.clips = []
        self.actors = [None] * slots

    def clip(self, cid, x, y, w, h):
        c = (cid, x, y, w, h)
        if c not in self.clips:
            self.clips.append(c)
        return self.clips.index(c)

    def rect(self, w, h, color):
        return self.clip(RECT, (color >> 16) & 0xFFFF, color & 0xFFFF, w, h)

    def text(self, index, color):
        """文字片段：<n>_texts.bin 的第 index 条，颜色 (x<<16)|(y&0xffff)。"""
        return self.clip(TEXT + index, (color >> 16) & 0xFFFF, color & 0xFFFF, 0, 0)

    def box(self, kind, w, h):
        return self.clip(BOX + kind, 0, 0, w, h)

    def actor(self, idx, anims):
        """anims：每个动画是帧的列表，每帧是 (ticks, [(片段号, dx, dy), ...])。"""
        self.actors[idx] = anims

    def block(self, anims):
        keys = []
        frames = []
        for anim in anims:
            fl = []
            for ticks, parts in anim:
                keys.append(parts)
                fl.append((len(keys) - 1, ticks))
            frames.append(fl)
        b = s16(len(keys)) + u8(0) + b''.join(s16(len(k)) for k in keys)
        for k in keys:
            for cid, dx, dy in k:
                b += s16(cid) + s16(dx) + s16(dy) + u8(0)
        b += s16(len(frames)) + b''.join(s16(len(f)) for f in frames)
        for f in frames:
            for key, ticks in f:
                b += s16(key) + s16(ticks & 0x7F)
        return b + s16(0)          # 不带要载入的图片

    def write(self, name, default):
        blocks = [self.block(a if a is not None else default) for a in self.actors]
        head = u8(0) + u8(0) + u8(0) + u8(0) + u8(0)          # 不加密、无音效名、无附加字节、角色数据合在 _ads.bin
        head += s16(0)                                         # 图片数
        head += s16(len(self.clips)) + b''.join(b''.join(s16(v) for v in c) for c in self.clips)
        head += s16(len(blocks)) + b''.join(s32(len(b)) for b in blocks)
        head += s16(len(blocks)) + b''.join(s16(i) + s16(0) for i in range(len(blocks)))   # IndexMap：第 i 个指向角色 i（Sprite(ctx, int) 用）
        write('ks/%s.bin' % name, head)
        write('ks/%s_ads.bin' % name, b''.join(blocks))

def still(ctx, w, h, color, count=8):
    """count 个动画，每个一帧：color 的矩形。"""
    return [[(4, [(ctx.rect(w, h, color), 0, 0)])] for _ in range(count)]

# ---------------------------------------------------------------- 数据表（<n>_data.bin，格式见 app.data.DataBank）
def link(table, row):
    """子记录字段：表 table 的第 row 行。"""
    return ('link', table, row)

def data_file(tables):
    """tables：{表号: [行, ...]}；行是字段的列表：int、str、link(t, r) 或 None（空）。"""
    b = s16(max(tables) + 1 if tables else 0)
    for t in range(max(tables) + 1 if tables else 0):
        rows = tables.get(t, [])
        b += s16(len(rows))
        for row in rows:
            b += s16(len(row))
            for f in row:
                if f is None:
                    b += u8(3)
                elif isinstance(f, str):
                    b += u8(1) + utf(f)
                elif isinstance(f, tuple):
                    b += u8(2) + s16(f[1]) + s16(f[2])
                else:
                    b += u8(0) + s32(f)
    return b

# ---------------------------------------------------------------- 脚本模块（<n>_script.bin，KSE0；指令见 app.script.ScriptRunner）
PUSH, STR, CALL, IFEQ, LOAD, STORE, JUMP, JUMPV = 0, 2, 3, 4, 5, 6, 7, 8

def script_module(procs, strings, globals_count=16):
    """procs：[(名字, [(操作码, data[, extra]), ...]), ...]，第 n 个即标签 n；strings：串池（名字会加进去）。"""
    strings = list(strings)
    def sid(x):
        if x not in strings:
            strings.append(x)
        return strings.index(x)
    body = b''
    for name, code in procs:
        assert len(code) <= 127, name
        body += s16(sid(name)) + struct.pack('>b', len(code))
        for op in code:
            kind, data = op[0], op[1]
            if kind in (0, 1):
                body += u8(kind) + s32(data)
            elif kind == IFEQ:
                body += u8(kind) + s16(data) + s16(op[2])
            else:
                body += u8(kind) + s16(sid(data) if kind == STR else data)
    return (utf('KSE0') + s16(1) + s16(0) + s16(0) + s16(globals_count) + u8(0) + s16(0) + s16(0) + s32(0)
            + s16(len(procs)) + body + s16(len(strings)) + b''.join(utf(x) for x in strings) + s16(0))

# ---------------------------------------------------------------- 标题画面
def menu():
    ctx = Context()
    lines = []
    def say(word, color=0xFFFFFF, dx=0, dy=0):
        """文字片段（文字加进 menu_texts.bin）；片段以 (dx, dy) 为中心。"""
        lines.append(word)
        return (ctx.text(len(lines) - 1, color), dx, dy)
    def rects(*parts):
        """一帧：(w, h, 颜色, dx, dy) 的实心矩形。"""
        return [(ctx.rect(w, h, c), dx, dy) for w, h, c, dx, dy in parts]
    def outline(w, h, color, dx, dy):
        """空心矩形片段。"""
        return (ctx.clip(BOX - 1, (color >> 16) & 0xFFFF, color & 0xFFFF, w, h), dx, dy)
    def label(word, w=96, h=20):
        return [(4, [(ctx.rect(w, h, 0x3A314B), 0, 0)] + ([say(word)] if word else []))]
    # 17：主菜单当前项（动画号见 MainMenu.entryAnims）
    ctx.actor(17, [label(w) for w in ['开始游戏', '继续游戏', '', '更多游戏', '', '设置', '帮助', '关于', '退出']])
    # 18：难度页（动画 0）与设置页（动画 1）的底图，两行在 y=148、216；35：光标；19：声音/震动关闭的标记
    ctx.actor(18, [[(4, [(ctx.rect(160, 140, 0x202040), 0, 22), say(a, dy=-18), say(b, dy=50)])]
                   for a, b in (('普通', '困难'), ('声音', '震动'))])
    ctx.actor(35, [[(4, [(ctx.rect(100, 4, 0xFFCC00), 0, 4)])]] * 2)
    ctx.actor(19, [[(4, [say('关', 0xFF4040, 40, dy)])] for dy in (-18, 50)])
    # 14：主菜单底图；15：当前项的框（y=292）；16：左右箭头（63、177，y=300；动画 0 按下，1 平时）；68：右软键“推荐”
    ctx.actor(14, [[(4, rects((240, 320, 0x101828, 0, 0)) + [say('天使的复仇', 0xFFCC00, 0, -60)])]])
    ctx.actor(15, [[(4, rects((112, 28, 0x5A5170, 0, 8)))]])
    ctx.actor(16, [[(4, rects((10, 20, c, 0, 0)))] for c in (0xFFCC00, 0x806040)])
    ctx.actor(68, [[(4, [say('推荐', 0xFFCC00)])]])
    # 66：帮助/关于的面板（动画 0 在 x=121 作阴影，1 在 x=119）
    ctx.actor(66, [[(4, rects((208, 250, c, 0, 0)))] for c in (0x0A0814, 0x2A2440)])
    # 0：菜单底图（背包各页 0–5，存档页 6）；60：存档页选中的一栏（y=75、172、265）；59：三栏的框与软键
    ctx.actor(0, [[(4, rects((240, 320, 0x181428, 0, 0)))]] * 8)
    ctx.actor(60, [[(4, rects((210, 46, 0x3A314B, 0, y - 159)))] for y in (75, 172, 265)])
    ctx.actor(59, [[(4, [outline(210, 46, 0x806040, 0, y - 159) for y in (75, 172, 265)]
                    + [say('确定', dx=-106, dy=151), say('返回', dx=106, dy=151)])]])
    hud_actors(ctx, rects, say)
    ctx.write('menu', still(ctx, 16, 16, 0x806040))
    write('ks/menu_texts.bin', texts(lines))

def images():
    for i in range(3):
        write('logo%d.png' % i, png(120, 60, (200, 120, 40)))
        write('recommend%d.png' % i, png(160, 100, (60, 90, 160)))
    write('cutIn0.png', png(240, 120, (90, 90, 120)))
    write('loading_di.png', png(200, 12, (40, 40, 40)))
    write('loading_tiao.png', png(200, 12, (220, 200, 80)))

# ---------------------------------------------------------------- 游戏世界：角色、地图、怪物与出生点、脚本（scene）
# 地图号 = T2 行号 = 地图文件 map_<n>.bin（物件序列都是 0）：81 序章（新游戏第一张图，天使教程），77 试炼之地（体验关），
#   0 城镇，1 荒野（野外图），8 路西法神殿（首领图）。其余 T2 行是空行。
# 场景角色号（scene.bin）：120 主角，14 阿斯莫德（教程天使），城镇人物 n（NPC 号 2..10）= 角色 139+n，任务板（NPC 17）= 156，
#   怪物 130 小恶魔、131 骷髅兵，首领 45（UnitAi 首领 0）；其余是代码里写死的号（特效、子弹、机关、宝箱……）。
# 怪物类型（T5 行）：0 小恶魔，1 骷髅兵；出怪表（T4 行）：0 小恶魔，1 骷髅兵；怪物组（T3 行）：0 两种各半。
# 物件（地图序列里）：flags 1 主角出生点，2000 随机怪（T3 组），2001/2002 指定第 1/2 种，5000+ 同上但会重生，
#   2..10/17 城镇人物，1000+n 宝箱（T15 第 n 行），3000+n 容器（T20 第 n 行），0 机关（T11 有它的角色号时是 Trap）。
#   脚本参数 0 是标签号（见 PROCS）。出口：属性层的 20..26 格，T2 第 9-15 项（T12 的行）写明去哪张图。
HERO, ASMODEUS, NPC0, BOARD, IMP, SKELETON, BOSS0 = 120, 14, 139, 156, 130, 131, 45
PALE, RED, ORANGE, PURPLE, PINK, GOLD = 0xE0E8FF, 0xD03030, 0xE08020, 0x9040C0, 0xF080C0, 0xE0C040

def fig(ctx, w, h, color, count, attack=(), frames=None, hit_frames=(0,)):
    """人形角色：count 个动画，动画 a 朝 (a-1)%4（0 上 1 右 2 下 3 左）；每帧有身体框（3），attack 里的动画在 hit_frames 帧有攻击框（2）。"""
    body, bbox, mark, hit = ctx.rect(w, h, color), ctx.box(3, w, h), ctx.rect(4, 4, 0x202020), ctx.box(2, 28, 28)
    anims = []
    for a in range(count):
        dx, dy = ((0, -1), (1, 0), (0, 1), (-1, 0))[(a - 1) % 4 if a else 2]
        n = (frames or {}).get(a, 2)
        anim = []
        for f in range(n):
            parts = [(body, 0, -h // 2), (bbox, 0, -h // 2), (mark, dx * w // 3, -h // 2 + dy * h // 3)]
            if a in attack and f in hit_frames:
                parts.append((hit, dx * (w // 2 + 10), -h // 2 + dy * (h // 2 + 10)))
            anim.append(((3 if f == n - 1 else 1) if n > 2 else 4, parts))    # 多帧动画：末帧 3 拍（连击在末帧接下一招）
        anims.append(anim)
    return anims

def blob(ctx, w, h, color, count=8, frames=4, kind=2):
    """特效、子弹：count 个动画，每个 frames 帧的小矩形；kind 为判定框类型（子弹用 2 = 攻击框），None 不带框。"""
    parts = [(ctx.rect(w, h, color), 0, 0)] + ([(ctx.box(kind, w, h), 0, 0)] if kind is not None else [])
    return [[(1, parts)] * frames for _ in range(count)]

def scene_actors(ctx, lines):
    def say(word, dy, color=0xFFFFFF):
        """文字片段（文字加进 scene_texts.bin），以 (0, dy) 为中心。"""
        lines.append(word)
        return (ctx.text(len(lines) - 1, color), 0, dy)
    # 主角：1-4 站立 5-8 走 9-12 击退 13-44 连击（每招 12 帧，第 5、6 帧出招）45-47 姿势 48 旋风 49-52 冲刺技
    # 61-64 技能 19 73-80 飞行 81 神力 88 晕 97-100 破邪冲刺 101 复活（技能 24 帧，第 10-12 帧出招）
    skills = set([48, 81] + list(range(49, 53)) + list(range(61, 65)) + list(range(97, 101)))
    frames = dict([(a, 12) for a in range(13, 45)] + [(a, 24) for a in skills] + [(a, 4) for a in range(5, 9)])
    hero = fig(ctx, 14, 22, PALE, 102, set(range(13, 45)), frames, (5, 6))
    for a in skills:
        hero[a] = fig(ctx, 14, 22, PALE, a + 1, [a], {a: 24}, (10, 11, 12))[a]
    ctx.actor(HERO, hero)
    ctx.actor(ASMODEUS, fig(ctx, 14, 22, PINK, 8))
    for n in range(2, 11):
        ctx.actor(NPC0 + n, fig(ctx, 14, 22, (0x40A0A0, 0x40C060, 0x60A0E0, 0xC0A040, 0xA060C0, 0x40E0E0, 0xE0E040, 0x80C0A0, 0xF0F0F0)[n - 2], 8))
    ctx.actor(BOARD, [[(4, [(ctx.rect(20, 16, 0x806030), 0, -12)])]] * 2)
    # 怪物：1-4 站 5-8 走 9-12 受伤 13-20 攻击（8 帧，第 3、4 帧出招）；首领 0-29 都带攻击框，出招的 2-5、12-19 有 16 帧
    # （UnitAi 在第 10、11、13 帧放地震、子弹）
    ctx.actor(IMP, fig(ctx, 14, 16, RED, 21, range(13, 21), dict((a, 8) for a in range(13, 21)), (3, 4)))
    ctx.actor(SKELETON, fig(ctx, 16, 24, ORANGE, 21, range(13, 21), dict((a, 8) for a in range(13, 21)), (3, 4)))
    boss_frames = dict((a, 16 if 2 <= a <= 5 or 12 <= a <= 19 else 8) for a in range(30))
    ctx.actor(BOSS0, fig(ctx, 28, 36, PURPLE, 30, range(2, 30), boss_frames, (3, 4)))
    for boss in (55, 56, 74, 54):
        ctx.actor(boss, fig(ctx, 28, 36, PURPLE + 0x202000, 30, range(2, 30), boss_frames, (3, 4)))
    # 机关（Trap）：19/20 可破坏物（动画 1 破碎），21 宝箱（0 关 1 开），26 传送门，105/186 容器（T20；动画 1 打开），108 回城光圈，183 掉落物
    ctx.actor(19, [[(4, [(ctx.rect(16, 16, 0x8A6A40), 0, 0)])], [(2, [(ctx.rect(12, 8, 0x8A6A40), 0, 4)])] * 4])
    ctx.actor(20, [[(4, [(ctx.rect(16, 16, 0x707070), 0, 0)])], [(2, [(ctx.rect(12, 8, 0x707070), 0, 4)])] * 4])
    ctx.actor(21, [[(4, [(ctx.rect(16, 12, 0xB08020), 0, 0)])], [(4, [(ctx.rect(16, 6, 0x604010), 0, 3)])]])
    ctx.actor(26, [[(4, [(ctx.rect(32, 24, 0x4060FF), 0, -8)])]] * 2)
    for a in (105, 186):
        ctx.actor(a, [[(4, [(ctx.rect(14, 12 - 6 * (i > 0), 0x60A0E0), 0, 0)])] for i in range(5)])
    ctx.actor(108, [[(3, [(ctx.rect(20, 20, 0x60FFFF), 0, 0)]), (3, [(ctx.rect(16, 16, 0x30C0FF), 0, 0)])]] * 2)
    ctx.actor(183, [[(4, [(ctx.rect(8, 8, GOLD if i == 0 else 0x40E040), 0, 0)])] for i in range(64)])
    # 子弹与法术（Creature.create 用的角色）与特效
    for a in (22, 23, 41, 53, 106, 46, 168, 167, 173, 112, 40, 182, 39):              # 46 地震、112、167 到第 4-6 帧才出招
        ctx.actor(a, blob(ctx, 12, 12, 0xFF8040, 8, 8 if a in (46, 112, 167) else 4))
    ctx.actor(17, [[(4, [(ctx.rect(14, 4, 0x101010), 0, 1)])]])                      # 影子
    ctx.actor(16, blob(ctx, 8, 8, 0xFF6080, 2, 2, None))                              # 治愈之心
    ctx.actor(42, blob(ctx, 10, 10, 0xFFFFA0, 8, 3, None))                            # 打击火花
    for a, color in ((107, GOLD), (110, 0x40FF40), (111, 0x4080FF), (175, 0x602080), (176, 0xFFFF40),
                     (185, 0xFFFFFF), (193, 0x80E0FF), (196, 0xFFD700)):
        ctx.actor(a, blob(ctx, 10, 6, color, 8, 4, None))
    ctx.actor(190, [[(4, [(ctx.rect(16, 12, 0xFFFFFF), 0, 0), say('!?.'[i % 3], -6, 0)])] for i in range(8)])
    # 地图切换（场景 21）的前景 198：四段各一行字；世界地图（场景 17）34 列表（动画 k 列出前 k+1 项）、35 光标
    ctx.actor(198, [[(4, [say(t, 100)])] for t in ('离开天界……', '穿过森林', '越过沙漠', '来到人间')])
    regions = ['城镇', '荒野', '路西法神殿', '未开放', '未开放', '未开放', '未开放']
    rows = [say(t, -100 + 36 * i) for i, t in enumerate(regions)]
    ctx.actor(34, [[(4, [(ctx.rect(200, 280, 0x202040), 0, 0), say('世界地图', -136)] + rows[:k + 1])] for k in range(7)])
    ctx.actor(35, [[(4, [(ctx.rect(140, 2, 0xFFCC00), 0, -92 + 36 * i)])] for i in range(7)])

def hud_actors(ctx, rects, say):
    """menu.bin 里游戏画面用的角色（画在屏幕中心 (120, 160)，另有说明的除外）：HUD、对话框、头像、提示箭头、血条框。"""
    one = lambda parts: [[(4, parts)]]
    ctx.actor(31, one(rects((240, 36, 0x181828, 0, 142))))                              # HUD 底栏（血、魔、经验、技能栏在上面）
    ctx.actor(63, one(rects((37, 37, 0x202030, -99, -139))))                            # 小地图底
    ctx.actor(34, one(rects((240, 58, 0x202040, 0, -29))))                              # 对话框（画在屏幕底边中点）
    ctx.actor(49, one(rects((240, 2, 0xE0C040, 0, 101))) * 10)                          # 对话框上沿（动画 = 说话人-1）
    for i in range(38, 49):                                                             # 头像（画在 (50|190, 263)；动画 0 左 1 右）
        ctx.actor(i, one(rects((36, 44, 0x4040A0 + (i - 38) * 0x100C00, 0, -22))) * 2)
    ctx.actor(36, [[(3, rects((8, 8, 0xFFFF00, 0, 0))), (3, rects((4, 4, 0xFFFF00, 0, 0)))]])   # 出口上的提示
    ctx.actor(50, [[(4, rects((16, 16, 0x3060C0, 0, 0)) + [say(k)])] for k in '01'])    # 教程：按 0 / 1
    ctx.actor(51, [[(4, rects((14, 16, 0x3060C0, 0, 0)) + [say(k)])] for k in '2684'])  # 教程：方向键
    ctx.actor(53, one(rects((160, 70, 0x202040, 0, 0))))                                # 获得物品的面板
    ctx.actor(56, one(rects((100, 8, 0x301010, 0, -137))))                              # 怪物血条框（血条在 (72, 21)）
    ctx.actor(65, [[(4, rects((16, 16, c, -96, -144))) for c in (0xD03030, 0xE08020, 0x9040C0, 0x808080)]])  # 怪物头像（帧 = 头像号）
    ctx.actor(33, one(rects((132, 10, 0x301030, 0, -136))))                             # 首领血条框（血条在 (56, 21)）
    ctx.actor(32, [[(4, rects((16, 16, 0x9040C0, -100, -144)))] * 5])                  # 首领头像（帧 = 首领号）
    ctx.actor(58, one(rects((150, 20, 0x303050, 0, 0))))                                # 成就、地图名的牌子（画在 (120, y)）
    ctx.actor(64, one(rects((150, 20, 0x303050, 0, 0))))

# ---------------------------------------------------------------- 地图文件（map_<n>.bin、mapStyle_<n>.bin，格式见 TileMap.loadMap）
WALL, EXIT_A, EXIT_B, EXIT_C = 1, 20, 21, 22     # 属性层：0 可走，1 墙，20..26 出口（T2 出口表里的 tile）

def obj(x, y, flags, actor=0, anim=0, enabled=1, args=()):
    """地图物件：格子 (x, y)，flags（见上），actor 角色号，anim 动画号，args 脚本参数（参数 0 = 标签号）。"""
    b = u8(x) + u8(y) + s16(flags) + s16(actor) + s16(0) + s16(anim) + s16(0) + u8(enabled)
    if flags > 0:
        b += u8(len(args)) + b''.join(s16(a) for a in args)
    return b

def map_file(n, w, h, floor, cells, objects, script):
    """w x h 格（16 像素）的地图 n：四周是墙，cells [((x, y), 属性), ...]，objects 物件，script 地图脚本的标签号。"""
    attr = [[WALL if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h)] for x in range(w)]
    for (x, y), v in cells:
        attr[x][y] = v
    look = [[{0: 1, WALL: 2}.get(attr[x][y], 3) for y in range(h)] for x in range(w)]     # 第 2 层：地面、墙、出口
    b = s32(0x000000) + s16(n) + s16(16) + s16(16) + s16(w) + s16(h) + u8(1 | 2 | 32)
    b += b''.join(s16(v) for col in attr for v in col) + b''.join(s16(v) for col in look for v in col)
    b += s16(1) + u8(1) + s16(script) + s16(len(objects)) + b''.join(objects) + s16(0)
    write('ks/map_%d.bin' % n, b)
    colors = (floor, 0x505050, 0xE07040)                                                   # 地图样式：三种纯色格
    write('ks/mapStyle_%d.bin' % n, s16(3) + b''.join(s16(RECT) + s16(c >> 16) + s16(c & 0xFFFF) + s16(16) + s16(16) + u8(0)
                                                     for c in colors) + s16(0))

def line(x0, y0, x1, y1, v=WALL):
    """从 (x0, y0) 到 (x1, y1) 的矩形格子都设为属性 v：[((x, y), v), ...]。"""
    return [((x, y), v) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)]

# ---------------------------------------------------------------- 脚本（scene_script.bin）
# 每个运行者从标签 0 开始，标签 0 跳到值槽 0 里的标签：物件（或地图序列头）的脚本参数 0 就是它要运行的标签号。
# 标签（过程）执行完脚本即结束，不会接着执行下一个标签：要继续就用 JUMP。
# 命令号与参数见 Hero/Angel/GameController.execute；参数 0 是最后压入的值。
def cmd(n, *args):
    """命令 n，args 依次为参数 0、1、2……"""
    return [(STR, a) if isinstance(a, str) else (PUSH, a) for a in reversed(args)] + [(CALL, n)]

def wait_until(label, test, value, then):
    """每 5 帧执行一次命令 test（cmd(...) 的指令），结果等于 value 时跳到 then。"""
    return (label, cmd(31, 5) + test + [(IFEQ, then, value), (JUMP, label)])

# 剧情任务 {人物: (收下的任务, 交出的任务)}：人物先收下手上的任务（命令 73 在任务中 → 68 完成，等完成面板关掉），
# 再交出下一个（67 可接 → 66 接受），然后才说话
STORY = {2: (2, 3), 5: (3, 4), 3: (4, None)}

def npc_talk(n, text):
    """城镇人物 n：主角在旁边按 5 键时说 text，然后提供服务（命令 60：3 水晶屋，4 药剂店，5 防具店，6/9 旅馆，8 商店）。"""
    done, give = STORY.get(n, (None, None))
    story = ((cmd(73, done) + [(IFEQ, 'npc%d_done' % n, 1)]) if done is not None else []) \
        + ((cmd(67, give) + [(IFEQ, 'npc%d_give' % n, 1)]) if give is not None else [])
    return [('npc%d' % n, cmd(31, 2) + cmd(59) + [(IFEQ, 'npc%d_talk' % n, 1), (JUMP, 'npc%d' % n)]),
            ('npc%d_talk' % n, story + cmd(38, text, 0, 0, n) + cmd(60) + [(JUMP, 'npc%d' % n)])] \
        + ([('npc%d_done' % n, cmd(68, done) + cmd(31, 1) + [(JUMP, 'npc%d_talk' % n)])] if done is not None else []) \
        + ([('npc%d_give' % n, cmd(66, give) + [(JUMP, 'npc%d_talk' % n)])] if give is not None else [])

NPC_TEXTS = {2: '城镇很安全，恶魔进不来。', 3: '水晶屋，各种水晶都有哦。', 4: '要买药剂吗？', 5: '我是铁匠，看看防具吧。',
             6: '旅馆，休息一下吧。', 7: '听说路西法就在荒野的尽头。', 8: '药剂、水晶、防具，想买什么？', 9: '受了伤就来休息吧。',
             10: '我们会帮你打败路西法。'}

PROCS = [
    ('main', [(JUMPV, 0)]),
    ('idle', cmd(31, 10) + [(JUMP, 'idle')]),                       # 地图脚本：空转（清掉按 5 键时压入的值）
    # 序章 81：问是否观看剧情（否：代码直接送到 77），阿斯莫德的教程（第 0 段），然后放出怪物，走到出口（属性 21）换图
    # 新游戏接下任务 1（初次战斗）：完成前主角生命低于 300 会回满（Hero.update 的新手保护），体验关里不会死
    ('hero81', cmd(66, 1) + cmd(5, 0) + cmd(17, 0) + cmd(50) + [(JUMP, 'hero81_tutorial')]),
    wait_until('hero81_tutorial', cmd(49), 1, 'hero81_fight'),
    ('hero81_fight', cmd(17, 1) + cmd(71, '消灭恶魔，然后到左上角的出口离开') + [(JUMP, 'hero81_exit')]),
    wait_until('hero81_exit', cmd(27, EXIT_B), 1, 'hero81_leave'),
    ('hero81_leave', cmd(74)),
    # 试炼之地 77：问是否开启教程（否：代码放出怪物、开启出口，此后地图的脚本不再运行），教程第 1 段时关掉出口（命令 52），
    # 教程完了再开；上边的光圈是出口（属性 20，去城镇）
    ('hero77', cmd(5, 1) + cmd(52, 0) + cmd(17, 1) + cmd(51) + [(JUMP, 'hero77_tutorial')]),
    wait_until('hero77_tutorial', cmd(49), 1, 'hero77_done'),
    ('hero77_done', cmd(52, 1) + cmd(71, '靠近光圈进入下一张地图')),
    # 城镇 0：第一次到达时体验关结束（命令 21：主角回到 1 级，并询问购买后续关卡；未付费回标题），完成任务 1、接下任务 2
    # （去找莉莉，见 STORY）和最后的任务 12
    ('hero0', cmd(23, 0) + [(IFEQ, 'end', 1)] + cmd(23, 1) + cmd(21) + cmd(68, 1) + cmd(66, 2) + cmd(31, 3) + cmd(34, 1, 1) + cmd(34, 0, 2)
     + cmd(66, 12) + cmd(71, '去荒野的尽头打败路西法！')),
    # 首领图 8：放出首领 0（命令 53），打败后完成任务 12、剧情进度 11，回城镇（地图 -1）播放通关剧情
    ('hero8', cmd(23, 0) + [(IFEQ, 'end', 1)] + cmd(53, 22, 12, 0) + [(JUMP, 'hero8_fight')]),
    wait_until('hero8_fight', cmd(18), 0, 'hero8_won'),
    ('hero8_won', cmd(23, 1) + cmd(68, 12) + cmd(34, 11, 2) + cmd(71, '路西法被打败了！') + cmd(26, 0, 0, 0, 0, -1)),
    ('end', []),
] + [p for n in sorted(NPC_TEXTS) for p in npc_talk(n, NPC_TEXTS[n])]

def scripts():
    names = [name for name, _ in PROCS]
    def fix(op):
        if op[0] == JUMP:
            return (JUMP, names.index(op[1]))
        if op[0] == IFEQ:
            return (IFEQ, names.index(op[1]), op[2])
        return op
    write('ks/scene_script.bin', script_module([(name, [fix(op) for op in code]) for name, code in PROCS], []))
    return names.index

# ---------------------------------------------------------------- 地图与它们的物件
def maps(label):
    hero = lambda x, y, script=None: obj(x, y, 1, HERO, 3, 1, [label(script)] if script else [])
    mon = lambda x, y, kind, on=1: obj(x, y, kind, 0, 1, on)
    npc = lambda x, y, n: obj(x, y, n, NPC0 + n, 0, 1, [label('npc%d' % n)])
    idle = label('idle')
    # 81 序章：出口在左上角；阿斯莫德由教程放在 (33, 22)
    map_file(81, 40, 30, 0x304060, line(20, 5, 20, 15) + line(1, 1, 2, 2, EXIT_B),
             [hero(28, 22, 'hero81')] + [mon(x, y, k, 0) for x, y, k in
              ((8, 8, 2001), (12, 6, 2002), (6, 14, 2001), (14, 12, 2002), (10, 20, 2001), (24, 8, 2002), (30, 12, 2001))], idle)
    # 77 试炼之地：上边的光圈 (15..16, 4..5) 是去城镇的出口
    map_file(77, 32, 30, 0x405030, line(8, 12, 24, 12) + line(15, 4, 16, 5, EXIT_A),
             [hero(20, 23, 'hero77')] + [mon(x, y, 2000, 0) for x, y in
              ((6, 5), (10, 8), (20, 5), (26, 8), (6, 18), (12, 20), (26, 18), (28, 24))], idle)
    # 0 城镇：商店街与广场，传送门 (4, 17)，出口在下边（回荒野）
    map_file(0, 24, 42, 0x505038, line(3, 7, 20, 7) + line(11, 40, 12, 40, EXIT_A),
             [hero(12, 36, 'hero0'), obj(4, 17, 0, 26)] + [npc(x, y, n) for x, y, n in
              ((6, 10, 2), (10, 10, 3), (14, 10, 4), (18, 10, 5), (6, 16, 6), (18, 16, 7), (10, 16, 8), (14, 16, 9),
               (12, 20, 10))] + [obj(12, 24, 17, BOARD, 0, 1)], idle)
    # 1 荒野：两种怪物（6 只随机、2 只会重生）、宝箱（T15 行 0）、容器（T20 行 0）、两个可破坏物、传送门；
    # 出口：左 城镇，右上 首领图，下 世界地图；第 26 行 2–7 列是单向格（属性 2：站在上面不能往上走，见 Hero.isWalkable）
    map_file(1, 40, 32, 0x406030, line(1, 14, 1, 16, EXIT_A) + line(38, 4, 38, 6, EXIT_B) + line(19, 30, 21, 30, EXIT_C)
             + line(14, 8, 14, 22) + line(2, 26, 7, 26, 2),
             [hero(3, 15), obj(10, 5, 1000, 21), obj(8, 24, 0, 19), obj(9, 24, 0, 20), obj(30, 25, 0, 26), obj(12, 26, 3000, 186)]
             + [mon(x, y, k) for x, y, k in ((20, 6, 2000), (24, 10, 2000), (28, 16, 2001), (22, 22, 2002), (32, 8, 2000),
                                             (34, 20, 2000), (26, 26, 5001), (18, 18, 5002))], idle)
    # 8 路西法神殿：首领由脚本放在 (12, 22)；出口在下边（回荒野）
    map_file(8, 24, 32, 0x302020, line(11, 30, 12, 30, EXIT_A), [hero(12, 28, 'hero8')], idle)
    # 63 天使之泉：传送门名单里一开始就开着的一项（代码的 portalActive）；传送门在中间，出口在下边（回城镇）
    map_file(63, 24, 20, 0x304050, line(11, 18, 12, 18, EXIT_A), [hero(12, 12), obj(12, 8, 0, 26)], idle)

def scene():
    """scene.bin/_ads.bin/_texts.bin、地图文件、scene_script.bin 与界面图片。"""
    ctx, lines = Context(), []
    scene_actors(ctx, lines)
    ctx.write('scene', blob(ctx, 12, 12, 0xC0C0C0, 8, 2, None))
    write('ks/scene_texts.bin', texts(lines))
    write('ks/mapImgsDic.bin', s16(0))
    write('fight.mid', midi())
    maps(scripts())
    for name, w, h in (('map_1_coldarra', 1184, 16), ('map_senlin', 432, 16), ('map_shamo_dixing', 16, 16),
                       ('map_despairabra', 688, 16)):
        write('imgs_scene/%s.png' % name, png(w, h, (60, 90, 60)))
    for name, w, h, rgb in (('heroHP', 80, 12, (200, 40, 40)), ('heroMP', 84, 12, (40, 80, 220)), ('heroExp', 49, 3, (220, 200, 60)),
                            ('menu_UI_battle_hui', 120, 20, (70, 70, 70)), ('hitnum', 80, 13, (255, 255, 255)),
                            ('hitnum_critical', 90, 16, (255, 80, 80)), ('comboWords', 40, 16, (255, 200, 0)),
                            ('comboNum', 100, 20, (255, 200, 0)), ('enemyHp', 96, 4, (200, 40, 40)), ('bossHp', 128, 6, (200, 40, 200)),
                            ('arrowhead', 120, 15, (255, 255, 0)), ('heroHurt', 80, 12, (255, 60, 60)), ('suckNum', 80, 12, (60, 255, 60)),
                            ('littleNum', 60, 7, (255, 255, 255)), ('statisticsNumbers', 150, 60, (255, 255, 255)),
                            ('lvNumbers', 50, 7, (255, 255, 255)), ('number', 77, 40, (255, 255, 255)), ('corner', 6, 6, (120, 100, 60)),
                            ('border', 6, 6, (120, 100, 60))):
        write('%s.png' % name, png(w, h, rgb))

def world_tables():
    """地图、怪物、出生点、物件等数据表（T2、T3、T4、T5、T11、T12 出口；怪物都是近身攻击，不用 T25 子弹）：{表号: [行, ...]}。"""
    def level(region, n, monsters, low, high, exits, name):
        """T2 一行：0 区域（世界地图第 region+1 项），2 地图文件，3 物件序列，4 怪物组（T3），5-8 怪物等级，9-15 出口（T12），16 名字。"""
        return [region, 0, n, 0, link(3, monsters), low, high, low + 50, high + 50] + [link(12, e) for e in exits] \
            + [None] * (7 - len(exits)) + [name]
    t2 = [[] for _ in range(82)]
    t2[81] = level(0, 81, 0, 1, 2, [], '序章')
    t2[77] = level(0, 77, 0, 1, 2, [5], '试炼之地')
    t2[0] = level(-1, 0, 0, 1, 1, [0], '城镇')
    t2[1] = level(0, 1, 0, 1, 3, [1, 2, 3], '荒野')
    t2[8] = level(1, 8, 0, 3, 3, [4], '路西法神殿')
    t2[63] = level(0, 63, 0, 1, 3, [1], '天使之泉')
    return {
        2: t2,
        # T3 怪物组：1/3/5/7/9 出怪表（T4），2/4/6/8/10 权重，11/12 主动攻击的几率（普通/困难）
        3: [[0, link(4, 0), 50, link(4, 1), 50, None, 0, None, 0, None, 0, 60, 80]],
        # T4 出怪表：0 角色，1 怪物类型（T5），2-4 任务掉落（T10 的物品），5 打击特效，6 子弹（T25 行号+1，0 无）
        4: [[IMP, link(5, 0), link(10, 52), None, None, 0, 0], [SKELETON, link(5, 1), link(10, 53), link(10, 54), None, 1, 0]],
        # T5 怪物类型：0 名字，1 精英（4），2 血%，3 攻%，4 速度，5 攻击方式，6 攻击间隔，7 视野，8 头像帧，9 打中的效果，
        #   12 主动性，13 叫喊（GameText.tauntLines）
        5: [['小恶魔', 0, 100, 100, 1, 0, 30, 80, 0, 0, 0, 0, 50, 0], ['骷髅兵', 0, 160, 120, 1, 0, 50, 64, 1, 2, 0, 0, 30, 2]],
        # T11 物件种类：0 角色，1-4 左右上下占的格数，7 是否占格；19/20 可破坏物，21 宝箱，26 传送门，186 容器
        11: [[19, 0, 0, 0, 0, 0, 0, 1], [20, 0, 0, 0, 0, 0, 0, 1], [21, 0, 0, 0, 0, 0, 0, 1], [26, 0, 0, 0, 0, 0, 0, 0],
             [186, 0, 0, 0, 0, 0, 0, 1]],
        # T12 出口：0 属性格，1 目标地图（-1 世界地图），2/3 到达格，4 朝向
        12: [[EXIT_A, 1, 3, 15, 1, 0], [EXIT_A, 0, 12, 38, 0, 0], [EXIT_B, 8, 12, 28, 0, 0], [EXIT_C, -1, 0, 0, 0, 0],
             [EXIT_A, 1, 37, 5, 3, 0], [EXIT_A, 0, 12, 36, 0, 0]],
    }

# ---------------------------------------------------------------- 物品、技能、任务、商店、宝箱的数据表
def item_tables():
    """T0、T1、T6–T10、T13–T20、T23、T24：{表号: [行, ...]}。
    编号约定：T10 物品文字 0–4 水晶、5–9 魂石（按种类）、10–19 战靴、20–29 护符、30–39 戒指、40–51 消耗品、
    52–54 任务物品、55–57 技能名、73 惊世之剑、108 天使护符（这两个编号写死在 GameTables 里）。
    T10 第 2 项是菜单图标（menu 角色 8 的动画号），第 3 项是掉落物图标（scene 角色 183 的动画号，0 是金币）。
    T4 第 2–4 项（任务掉落）指向 T10 52–54：小恶魔掉 52，骷髅兵掉 53、54。子记录放在同一张表末尾的行里（T0 的技能等级、T20 的容器内容）。"""
    T = {}
    # T10：物品文字 [名字, 说明, 菜单图标, 掉落图标]；没用到的编号留空行
    t10 = [[] for _ in range(109)]
    def item(i, name, desc, icon, drop):
        t10[i] = [name, desc, icon, drop]
    crystals = [('灵魂水晶', '天使力量的源泉，可以用魂石附魂。'), ('紫血猫瞳', '紫色的猫瞳宝石，攻击带有毒属性。'),
                ('炎龙秘珠', '封着炎龙之火的宝珠，攻击带有火属性，攻击力+5%。'),
                ('冰晶魔眼', '寒冰凝成的魔眼，攻击带有冰属性。'), ('混沌水晶', '混沌之力的结晶，攻击带有暗属性，暴击率+5%。')]
    for i, (n, d) in enumerate(crystals):
        item(i, n, d, 0, 1)
    stones = [('辉之魂石', '生命值'), ('力之魂石', '攻击力'), ('守之魂石', '防御力'), ('秘之魂石', '法力值'), ('迅之魂石', '暴击率和移动')]
    for i, (n, s) in enumerate(stones):
        item(5 + i, n, '附魂到水晶上，可以提升%s。等级越高效果越好，可用魂咒升级。' % s, 1, 2)
    boots = ['布靴', '皮靴', '轻羽靴', '银纹靴', '疾风靴', '圣骑士之靴', '月光之靴', '炽天使之靴', '神行之靴', '天使之靴']
    amulets = ['木护符', '铜护符', '银护符', '金护符', '水晶护符', '圣光护符', '守护护符', '智慧护符', '大天使护符', '天界护符']
    rings = ['铜戒指', '银戒指', '金戒指', '血玉戒指', '月石戒指', '红宝石戒指', '蓝宝石戒指', '龙血戒指', '天使之戒', '圣灵之戒']
    for i in range(10):
        item(10 + i, boots[i], '穿上它走得更快，还能提升防御力。', 2, 3)
        item(20 + i, amulets[i], '戴着它打败恶魔能得到更多经验值，还能提升防御力。', 3, 4)
        item(30 + i, rings[i], '攻击时吸取敌人的生命，还能提升防御力。', 4, 5)
    # T9：消耗品 [文字, 效果1 种类(0 生命/1 法力/-1 无), 0 数值/1 百分比, 数量, 效果2 三项, 价格]；种类1 决定放进哪个快捷栏
    potions = [('小生命药剂', 0, 0, 100, -1, 0, 0, 20), ('小魔法药剂', 1, 0, 50, -1, 0, 0, 20),
               ('生命药剂', 0, 0, 300, -1, 0, 0, 60), ('魔法药剂', 1, 0, 150, -1, 0, 0, 60),
               ('大生命药剂', 0, 0, 800, -1, 0, 0, 150), ('大魔法药剂', 1, 0, 400, -1, 0, 0, 150),
               ('强效生命药剂', 0, 1, 30, -1, 0, 0, 300), ('强效魔法药剂', 1, 1, 30, -1, 0, 0, 300),
               ('恢复药剂', 0, 1, 20, 1, 1, 20, 400), ('圣水', 0, 1, 50, 1, 1, 50, 800),
               ('天使之泪', 0, 1, 100, 1, 1, 100, 2000), ('玛雅果实', 0, 1, 100, 1, 1, 100, 100)]
    T[9] = []
    for i, p in enumerate(potions):
        what = '，'.join(('恢复%d%s%s' % (a, '%' if pc else '点', '生命值' if k == 0 else '法力值'))
                        for k, pc, a in (p[1:4], p[4:7]) if k != -1)
        item(40 + i, p[0], what + ('。死后可以用它原地复活。' if i == 11 else '。'), 6 if i == 11 else 5, 6)
        T[9].append([link(10, 40 + i)] + list(p[1:]))
    for i, (n, d) in enumerate([('恶魔之角', '小恶魔头上的角，任务板的委托需要它。'), ('铁矿石', '骷髅兵从矿坑里带出来的铁矿石，莉莉想要。'),
                                ('骷髅碎骨', '骷髅兵散落的骨头，任务板的委托需要它。')]):
        item(52 + i, n, d, 7, 7)
    for i, n in enumerate(['治愈之心', '破邪之刃', '天界圣火']):
        item(55 + i, n, '新的技能。', 7, 7)
    item(73, '惊世之剑', '亚巴顿为小天使打造的剑。', 2, 3)
    item(108, '天使护符', '能储存魂咒的护符，用魂咒可以升级魂石。', 3, 4)
    T[10] = t10

    # T0：技能 0–3 连击第一到四击、4 圣光弹(9键)、5 破邪之刃(7键)、6 天界圣火(3键)、7 天使之翼(1键)；
    # 第 n 项是等级 n（0–3）的子记录 [名字, 0, 动画, 攻击力%, 法力, 效果(1 定身/2 击退), 效果帧数, 冷却帧数]。
    # 连击动画（方向 0–3 加在上面）：1、2 级 13/17/21/25，3、4 级 29/33/37/41（scene 角色 120）
    levels = []
    def skill(name, anims, powers, mp, effect, ticks, cooldown):
        row = []
        for lv in range(4):
            if powers[lv] is None:
                row.append(None)
                continue
            levels.append([name, 0, anims[lv], powers[lv], mp[lv], effect, ticks, cooldown[lv]])
            row.append(link(0, 8 + len(levels) - 1))
        return row
    hits = [[100, 110, 120, 135], [110, 120, 135, 150], [130, 140, 155, 170], [None, 160, 180, 200]]
    T[0] = [skill('连击', [13 + 4 * h] * 2 + [29 + 4 * h] * 2, hits[h], [0] * 4, (0, 0, 1, 2)[h], (0, 0, 6, 8)[h], [0] * 4)
            for h in range(4)]
    T[0] += [skill('圣光弹', [0] * 4, [150, 170, 190, 220], [10, 12, 14, 16], 0, 0, [45, 40, 35, 30]),
             skill('破邪之刃', [0] * 4, [200, 230, 260, 300], [20, 24, 28, 32], 2, 10, [60, 55, 50, 45]),
             skill('天界圣火', [0] * 4, [250, 290, 330, 380], [30, 35, 40, 45], 1, 20, [90, 80, 70, 60]),
             skill('天使之翼', [0] * 4, [300] * 4, [40] * 4, 2, 12, [120] * 4)]
    T[0] += levels
    # T1：第 24 行是特殊伤害（伤害种类 6）
    T[1] = [[] for _ in range(24)] + [['天使之怒', 0, 0, 150, 0, 0, 0]]

    # T6：水晶 [文字, 属性(受击特效：scene 角色 42 的动画号，暴击加 6；5 无属性), 价格]
    T[6] = [[link(10, i), e, p] for i, (e, p) in enumerate([(5, 200), (3, 300), (1, 300), (2, 300), (4, 400)])]
    # T8：魂石，行号 = 种类*10 + 等级 - 1 [文字, 种类码, 属性1 种类/百分比/最小/最大, 属性2 同上(-1 无)]
    # 属性种类 0 生命、1 法力、2 攻击、3 防御、4 暴击（百分比须为 0）、5 移动
    T[8] = []
    for t, code in enumerate([1, 4, 16, 64, 256]):
        for lv in range(1, 11):
            first = [[0, 0, 20 * lv, 30 * lv], [2, 0, 4 * lv, 6 * lv], [3, 0, 3 * lv, 5 * lv],
                     [1, 0, 15 * lv, 25 * lv], [4, 0, 1 + lv // 3, 2 + lv // 2]][t]
            second = [[-1, 0, 0, 0], [[0, 1, lv - 4, lv - 2], [2, 1, lv - 5, lv - 3], [3, 1, lv - 5, lv - 3],
                                      [1, 1, lv - 4, lv - 2], [5, 0, 2, lv - 3]][t]][lv >= 6]
            T[8].append([link(10, 5 + t), code] + first + second)
    # T7 战靴、T23 护符、T24 戒指 [文字, 0 防御数值/1 防御百分比, 防御最小, 最大, 附加最小, 最大]
    # 附加：战靴是移动%，护符是经验%，戒指是吸血%
    def gear(base, extra):
        return [[link(10, base + i), int(i >= 5)] + ([i, i + 3] if i >= 5 else [(i + 1) * 4, (i + 1) * 6]) + extra(i)
                for i in range(10)]
    T[7] = gear(10, lambda i: [1 + i // 2, 3 + i // 2])
    T[23] = gear(20, lambda i: [2 + i, 5 + i])
    T[24] = gear(30, lambda i: [1 + i // 3, 2 + i // 3])

    # T13：任务 [0 类型(0 剧情/1 可重复/2 一次), 1 名字, 2–4 前置(最小, 最大, 个数；个数 1 即完成了最小那个), 5 交任务人,
    # 6 交还人(17 任务板), 7 地区(-1 无), 8 背景, 9 目标(0 对话/1 打败 Angel.nameList[第10项-1]/2 收集 T10 物品),
    # 10 目标, 11 个数, 12 等级, 13 经验, 14 奖励(T10), 15 金币, 16–19 困难模式的等级、经验、奖励、金币]
    # 人物编号：1 诺亚(主角) 2 莉莉 3 贝尔芬格(水晶屋) 4 阿斯莫德(药剂店、引路天使) 5 亚巴顿(防具店) 6 碧莲(旅馆) 17 任务板
    def quest(kind0, name, pre, giver, turnin, region, story, goal, tgt, cnt, lv, exp, gold, reward=None):
        r = None if reward is None else link(10, reward)
        return [kind0, name, pre, pre, int(pre >= 0), giver, turnin, region, story, goal, tgt, cnt,
                lv, exp, r, gold, lv + 60, exp * 20, r, gold * 20]
    T[13] = [
        quest(0, '天使的苏醒', -1, 4, 4, -1, '小天使在森林里醒来，什么都想不起来了。跟着阿斯莫德姐姐，先熟悉一下战斗吧。', 0, 0, 0, 1, 20, 0),
        quest(0, '初次战斗', 0, 4, 4, -1, '前面有很多地狱的恶魔。攻击并消灭它们吧！', 0, 0, 0, 1, 50, 0),
        quest(0, '前往城镇', 1, 4, 2, -1, '穿过森林就是城镇，莉莉在那里等着你。', 0, 0, 0, 1, 80, 100),
        quest(0, '惊世之剑', 2, 2, 5, -1, '防具店的亚巴顿为你打造了一把剑，去找他拿吧。', 0, 0, 0, 2, 100, 0, 73),
        quest(0, '天使护符', 3, 5, 3, -1, '贝尔芬格那里有一枚天使护符，有了它才能用魂咒升级魂石。', 0, 0, 0, 2, 100, 0, 108),
        quest(0, '森林的主人', 4, 2, 2, -1, '利维坦盘踞在森林深处，打败它，城镇才能安宁。', 1, 12, 1, 5, 500, 500, 55),
        quest(0, '报个平安', 5, 2, 6, -1, '碧莲一直在担心你，回旅馆和她说一声吧。', 0, 0, 0, 6, 200, 200),
        quest(0, '荒野的恶魔', 6, 6, 6, -1, '萨马尔带着恶魔占据了荒野，去打败它吧。', 1, 13, 1, 10, 1000, 800, 56),
        quest(0, '水晶的秘密', 7, 6, 3, -1, '贝尔芬格说水晶里藏着天使的力量，去听听他怎么说。', 0, 0, 0, 12, 400, 400),
        quest(0, '火山的魔王', 8, 3, 3, -1, '贝鲁塞巴布在火山里召集恶魔，阻止它！', 1, 14, 1, 16, 2000, 1500, 57),
        quest(0, '最后的准备', 9, 3, 5, -1, '决战就要来了，去亚巴顿那里准备好装备。', 0, 0, 0, 18, 800, 800),
        quest(0, '贪婪之王', 10, 5, 5, -1, '玛蒙守着通往魔界的大门，打败它才能找到路西法。', 1, 15, 1, 22, 3000, 2500),
        quest(0, '天使的复仇', 11, 5, 5, -1, '路西法就在前方。为了失去的一切，打败它！', 1, 7, 1, 25, 5000, 5000),
        quest(1, '讨伐恶魔', -1, 17, 17, 0, '城外的恶魔越来越多了，带5个恶魔之角回来证明你的战果。', 2, 52, 5, 2, 150, 100),
        quest(2, '骷髅之乱', -1, 17, 17, 0, '荒野上的骷髅兵夜里会爬起来吓人，带3块骷髅碎骨回来吧。', 2, 54, 3, 3, 200, 300),
        quest(2, '莉莉的委托', -1, 17, 17, 0, '莉莉想给小天使打一副护手，可是城里的铁不够用了。帮她找5块铁矿石吧。', 2, 53, 5, 3, 200, 200)]
    # T14：说话人 → 头像（GameController.portraitIds 的下标，-1 无头像）；城镇要有 1–10
    T[14] = [[s, s - 1 if s <= 11 else -1] for s in range(1, 17)]
    # T15：宝箱 [0, 困难模式 1–6, 普通模式 7–12, 0, 数量]；1/7 水晶(T6)、2/8 战靴(T7，随机)、3/9 魂石(T8)、
    # 4/10 消耗品(T9)、5/11 戒指(T24)、6/12 护符(T23)；数量：水晶的附魂次数，戒指、护符是否带附加属性。地图上宝箱的编号 = 1000 + 行号
    def chest(slot, normal, hard, count):
        row = [0] + [None] * 12 + [0, count]
        row[slot], row[slot + 6] = hard, normal
        return row
    T[15] = [chest(4, link(9, 2), link(9, 6), 0), chest(3, link(8, 1), link(8, 7), 0),
             chest(1, link(6, 2), link(6, 4), 1), chest(6, link(23, 1), link(23, 7), 1),
             chest(2, link(7, 0), link(7, 5), 0), chest(5, link(24, 1), link(24, 7), 1)]
    # T16–T19：商店，行号 = (等级-1)/10，前三项 [最低等级, 最高等级, 0]
    lvw = [[100, 0, 0, 0, 0, 0], [50, 50, 0, 0, 0, 0], [20, 50, 30, 0, 0, 0], [0, 30, 60, 10, 0, 0], [0, 10, 50, 40, 0, 0],
           [0, 0, 20, 60, 20, 0], [0, 0, 0, 50, 40, 10], [0, 0, 0, 40, 40, 20], [0, 0, 0, 20, 50, 30], [0, 0, 0, 0, 50, 50]]
    band = [[s * 10 + 1, s * 10 + 10, 0] for s in range(10)]
    # T16 水晶屋里附过魂的水晶：附魂次数 1–3 的权重、魂石种类权重、魂石等级(1,2,3,6,7,8)权重、水晶种类权重
    T[16] = [band[s] + [60, 30, 10] + [20] * 5 + lvw[s] + [20] * 5 for s in range(10)]
    # T17 水晶屋里的魂石：种类权重、等级(1,2,3,4,7,8)权重
    T[17] = [band[s] + [20] * 5 + lvw[s] for s in range(10)]
    # T18 药剂店：消耗品 0–11 不为 0 的就卖
    T[18] = [band[s] + [int(i < (4, 6, 6, 10)[min(s, 3)]) for i in range(12)] for s in range(10)]
    # T19 防具店：战靴、护符、戒指各 10 种（都卖，数值不用）
    T[19] = [band[s] + [1] * 30 for s in range(10)]
    # T20：可打破的容器（地图物件编号 = 3000 + 行号）[行号, 内容]；内容 [物品 0–3(0 无), 个数, 打开后的角色号]
    # 假定：容器的角色就是地图上放的角色 186（scene.bin，动画 0 完好、1 打开）
    T[20] = [[0, link(20, 2)], [1, link(20, 3)], [1, 0, 0, 0, 1, 186], [2, 0, 0, 0, 2, 186]]
    return T

if __name__ == '__main__':
    write('main.mid', midi())
    images()
    menu()
    scene()
    tables = world_tables()
    tables.update(item_tables())
    write('ks/scene_data.bin', data_file(tables))
