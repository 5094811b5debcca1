#!/usr/bin/env python3
# 资源写出器：生成 src/main/resources/res/ 下的全部资源文件（二进制格式见各加载器与 ../shared/notes/framework.md §4）。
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
        head += s16(0)                                         # IndexMap 数
        write('ks/%s.bin' % name, head)
        write('ks/%s_ads.bin' % name, b''.join(blocks))

def still(ctx, w, h, color, count=8):
    """count 个动画，每个一帧：color 的矩形。"""
    return [[(4, [(ctx.rect(w, h, color), 0, 0)])] for _ in range(count)]

# ---------------------------------------------------------------- 数据表（<n>_data.bin，格式见 app.data.ImageBank）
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
    def say(word, color=0xFFFFFF, dx=None, dy=-6):
        """文字片段（文字加进 menu_texts.bin），默认水平居中。"""
        lines.append(word)
        return (ctx.text(len(lines) - 1, color), -len(word) * 6 if dx is None else dx, dy)
    def label(word, w=96, h=20):
        return [(4, [(ctx.rect(w, h, 0x3A314B), 0, 0)] + ([say(word)] if word else []))]
    # 17：主菜单当前项（动画号见 MainMenu.tabIndexes）
    ctx.actor(17, [label(w) for w in ['开始游戏', '继续游戏', '', '更多游戏', '', '设置', '帮助', '关于', '退出']])
    # 18：难度页（动画 0）与设置页（动画 1）的底图，两行在 y=148、216；35：光标；19：声音/震动关闭的标记
    ctx.actor(18, [[(4, [(ctx.rect(160, 140, 0x202040), 0, 22), say(a, dy=-18), say(b, dy=50)])]
                   for a, b in (('普通', '困难'), ('声音', '震动'))])
    ctx.actor(35, [[(4, [(ctx.rect(100, 4, 0xFFCC00), 0, 4)])]] * 2)
    ctx.actor(19, [[(4, [say('关', 0xFF4040, 40, dy)])] for dy in (-18, 50)])
    ctx.write('menu', still(ctx, 16, 16, 0x806040))
    write('ks/menu_texts.bin', texts(lines))

def images():
    for i in range(3):
        write('logo%d.png' % i, png(120, 60, (200, 120, 40)))
        write('recommend%d.png' % i, png(60, 60, (60, 90, 160)))
    write('cutIn0.png', png(240, 120, (90, 90, 120)))
    write('loading_di.png', png(200, 12, (40, 40, 40)))
    write('loading_tiao.png', png(200, 12, (220, 200, 80)))

# ---------------------------------------------------------------- 游戏世界：角色、地图、怪物与出生点、脚本（scene）
def scene():
    """scene.bin/_ads.bin/_texts.bin、地图文件、scene_script.bin 与界面图片。"""

def world_tables():
    """地图、怪物、出生点、物件等数据表（T2、T3、T4、T5、T11、T25）：{表号: [行, ...]}。"""
    return {}

# ---------------------------------------------------------------- 物品、技能、任务、商店、宝箱的数据表
def item_tables():
    """T0、T1、T6–T10、T13–T20、T23、T24：{表号: [行, ...]}。"""
    return {}

if __name__ == '__main__':
    write('main.mid', midi())
    images()
    menu()
    scene()
    tables = world_tables()
    tables.update(item_tables())
    write('ks/scene_data.bin', data_file(tables))
