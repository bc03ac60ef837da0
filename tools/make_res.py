#!/usr/bin/env python3
"""Writes every data file under src/main/resources/res/ (Python 3, stdlib only).

Run from anywhere:  python3 tools/make_res.py
Layouts (all big-endian, as java.io.DataInputStream reads them):
  .spk  SpriteSheet.readSpk  - magic 'spr' (no image block), 'T' (no atlas), frames, groups
  .map  GameScreen.loadMapFile - s16 W, s16 H, bool, W*H object codes, W*H collision bytes
  .txt  Game.readLines / DialogBox - UTF-16BE with BOM, CR LF lines
  mc.png GameCanvas.loadConfig - settings, not an image
  script.qsc QuestManager.loadScript / QuestScript.load - all-zero XOR key
  .png  plain blank PNGs (placeholder art)
  .mid  Standard MIDI files, format 0
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
be = lambda fmt, *a: struct.pack('>' + fmt, *a)


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):  # DataInput.readUTF (BMP text only, no NUL)
    b = s.encode('utf-8')
    return be('H', len(b)) + b


def u16text(lines):  # BOM + CR LF separated lines, no trailing CR LF
    return b'\xfe\xff' + '\r\n'.join(lines).encode('utf-16-be')


# ---------------------------------------------------------------- PNG
def png(w, h, rgba=(0, 0, 0, 0)):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    chunk = lambda t, d: be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rng(p, a, b):
    return ['%s%d' % (p, i) for i in range(a, b + 1)]


PNGS = (['black', 'levelup', 'combo', 'combo2', 'ui1', 'ui2', 'ok', 'cancel', 'miss',
         'menu', 'door', 'panelyesno', 'wordshi', 'wordfou', 'panelselect',
         'panelbackground', 'panelback', 'panelproperty', 'panelequip', 'panelface', 'panellifebar',
         'panelmoney', 'panelquest', 'panelrect', 'panelscrollbar', 'panelsmithing', 'panelstate',
         'panelmenuback', 'panelmenuselect', 'panelcountback', 'panelcountarrow', 'panelnpcmenuback',
         'wordbeibao', 'wordjingyan', 'wordLV', 'wordrenwu', 'wordshengming', 'wordzhuangtai',
         'wordxingjian', 'wordjingjian', 'wordduanzao', 'wordshangdian', 'wordcangku', 'wordjiaotan',
         'wordquanbuxiuli', 'worddepotadd', 'wordsave', 'cai', 'frame', 'dead',
         'backmap12', 'backmap47', 'backmap90', 'frontmap10', 'frontmap11', 'frontmap30',
         'frontmap31', 'frontmap90', '10']
        + rng('botton', 0, 2) + rng('numnormal', 0, 11) + rng('num', 0, 10) + rng('numgreen', 0, 10)
        + rng('numbig', 0, 9) + rng('numcombo', 0, 9) + rng('menuselectback', 0, 1)
        + rng('menuselect', 0, 1) + rng('panellabel', 0, 1) + rng('wordmenu', 0, 12)
        + rng('panelnumy', 0, 9) + rng('panelnummoney', 0, 10) + rng('panelnumplayerinfo', 0, 9)
        + rng('panelnumplayerlv', 0, 9) + rng('placeselectw', 0, 8) + rng('placeselect', 0, 8)
        + rng('flash', 0, 2) + rng('backmap', 0, 10) + rng('backmap', 20, 22) + rng('backmap', 40, 45)
        + rng('backmap', 92, 95) + rng('frontmap', 0, 2) + rng('frontmap', 40, 43)
        + [str(i) for i in range(1, 8)] + [str(i) for i in range(80, 85)])
# sizes the code depends on (resources.md 3.1); digit sets share one width; the rest is 1x1
SIZES = {'menu': (240, 320), 'door': (38, 22), 'panelselect': (24, 96), 'panelcountarrow': (12, 14),
         'black': (17, 17), 'frame': (240, 60), 'menuselectback0': (154, 78), 'menuselectback1': (154, 78),
         'menuselect0': (40, 20), 'menuselect1': (40, 20)}
DIGITS = ('numnormal', 'num', 'numgreen', 'numbig', 'numcombo', 'panelnum')

# ---------------------------------------------------------------- sprite sheets ('spr', no images)
# every frame: 0 parts, rect 0 = body/hit box centred on the position, points 0/1 = anchors
BODY, SMALL, BIG, GATE = (-12, -24, 24, 48), (-10, -10, 20, 20), (-24, -48, 48, 96), (-8, -24, 16, 48)
SHEETS = {'shadow': 4, 'itemicon': 200, 'th': 4, 'player': 160, 'ghost': 40, 'weapon': 8, 'wc': 8,
          'questicon': 4, 'door': 4, 'slash': 4, 'blast0': 4, 'blast1': 4, 'blast2': 4, 'blast3': 4,
          'blast4': 4, 'hurteff': 4, 'eff1': 4, 'eff2': 4, 'xbox': 8, 'npc': 40, 'npc2': 40, 'light': 2,
          'boss1': 40, 'boss2': 40, 'boss4': 40}
SHEETS.update(('bullet%d' % i, 20) for i in range(1, 13))
SHEETS.update(('enemy%d' % i, 40) for i in (0, 1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 14))


def spk(groups, rect, frames=10):
    f = be('bbb', 0, 1, 2) + be('hhhh', *rect) + be('hhhh', 0, 0, 0, 0)
    g = be('bb', frames, 0) + be('h', 0) * frames
    return b'sprT' + be('hh', 0, 1) + f + be('h', groups) + g * groups


# ---------------------------------------------------------------- MIDI
def midi(notes, tempo=500000, tick=96):
    ev = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x00'
    for n in notes:
        ev += (b'\x00\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])) if n else b'\x60\x80\x3c\x00'
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, tick) + b'MTrk' + be('I', len(ev)) + ev


MUSIC = {'backmenu': [60, 64, 67, 72, 67, 64, 60, 0], 'back': [57, 60, 64, 60, 62, 65, 64, 0],
         'backtown': [67, 69, 71, 74, 71, 69, 67, 0], 'backboss': [45, 45, 48, 45, 44, 44, 47, 0]}

# ---------------------------------------------------------------- res.txt (entry 17 = help text)
RES = ['游戏', '新游戏', '继续游戏', '声音', '帮助', '关于', '退出', '开', '关', '是', '否',
       '确定', '返回', '没有存档', '存档成功', '金币', '经验',
       '操作说明：\\n方向键或2/4/6/8：移动\\n2键或上键：跳跃，空中再按一次可以二段跳\\n8键或下键：下蹲，'
       '下蹲时攻击可以跳下薄平台\\n5键：攻击，连续按可以连击\\n左软键：打开背包和状态\\n右软键：随身商店、系统菜单\\n'
       '7、9键：武器技能，用后需要冷却\\n0键：切换武器\\n*、#键：快捷物品\\n\\n游戏提示：\\n走到出口处按5键进入下一张地图。\\n'
       '在城镇里靠近人物按5键对话，可以接任务、买卖物品、锻造和存取仓库。\\n打败敌人获得经验和金币，经验满了就会升级。\\n'
       '武器用久了会损坏，记得找铁匠修理。\\n还灵水可以在倒下时复活。',
       '等级', '任务', '\\e']
# mc.png: 16 ignored bytes, gameSpeed, priceUnit, multiplier, flag, ignored, 3 UTF strings
ABOUT = ('版本 1.0\\n\\n一款横版动作角色扮演游戏。\\n\\n少年从荒野出发，穿过一处处险地，'
         '打败各地的首领，帮助城镇里的人们，最后揭开故事的真相。\\n\\n游戏中的图片都是空白的占位图，'
         '文字和数据是为了让游戏能够运行而写的简单内容。\\n\\n按右软键返回。').replace('\\n', '\n')
MC = b'\0' * 16 + be('bbbbb', 1, 1, 1, 0, 0) + utf('0000') + utf('0000') + utf(ABOUT)


# ---------------------------------------------------------------- maps
# enemy kind -> object code (GameScreen.loadMapFile); allowed kinds per map (GameScreen.enemyLevelFor)
CODE = {20: 11, 21: 12, 22: 13, 23: 14, 24: 15, 25: 16, 30: 18, 28: 20, 31: 21, 26: 22, 32: 23, 27: 24,
        29: 25, 33: 26, 34: 28}
KINDS = {0: (21, 22), 1: (21, 23), 2: (23, 30), 3: (24, 30), 4: (21, 25), 6: (20, 21), 7: (21, 30),
         8: (22, 24), 9: (23, 32), 10: (26,), 11: (20, 21), 12: (21, 27), 13: (27, 28), 14: (22, 32),
         15: (29,), 16: (20, 28), 17: (20, 23), 18: (20, 31), 19: (20, 31), 20: (29,), 21: (25, 32),
         22: (25, 31), 23: (25, 30), 24: (25, 31), 25: (26,), 26: (20, 33), 27: (20, 32), 28: (20, 32),
         29: (20, 33), 30: (20, 25), 32: (31, 34), 33: (31, 34), 34: (28, 31), 35: (25, 31), 36: (25,),
         37: (25, 32), 38: (30, 32), 39: (20, 30), 40: (23, 31), 41: (27, 33), 42: (25, 34), 43: (27, 34),
         44: (27, 33), 45: (22, 34), 47: (32, 34), 48: (30, 34), 49: (32, 34), 50: (30, 34), 51: (25, 34),
         54: (20, 21), 55: (21, 30), 56: (22, 24)}
# places (GameScreen.LAYOUT_TABLE order of opening), each a chain first..last; bosses end 4 of them
CHAINS = [(6, 10), (11, 15), (0, 5), (16, 20), (21, 25), (26, 31), (32, 36), (37, 46), (47, 52)]
BOSS = (5, 31, 46, 52, 57)
NARROW = (5, 31, 46, 32, 33, 34, 47, 48, 49, 50, 51, 52, 57)  # arena layouts and boss maps
SOLID, FLOOR, THIN = 7, 2, 1  # collision bytes: camera-stopping block (37), ground (32), drop-through floor (31)


def build_map(m):
    w, h, f = (20 if m in NARROW else 30), 16, 14  # f = floor row (solid from f down)
    if m == 15: w, f = 54, 9    # quest-1 NPC stands at (1131,193)
    if m == 36: h, f = 21, 19   # quest-7 NPCs stand at y 433/450
    if m == 53: w, h, f = 56, 27, 25  # town: NPCs by code at x 120..1229, y ~580
    obj = [[0] * w for _ in range(h)]
    col = [[SOLID if r in (0, h - 1) or c in (0, w - 1) else FLOOR if r >= f else 0 for c in range(w)] for r in range(h)]
    g = f - 1  # gates, marks and chests stand on the floor
    if m == 53:
        obj[g][1], obj[g][w - 2] = 45, 46  # place select, side 0 (left) and side 1 (right)
        for r, c0, c1 in ((23, 10, 13), (21, 14, 17), (19, 10, 13), (17, 14, 17), (15, 18, 21), (14, 22, 27)):
            for c in range(c0, c1 + 1): col[r][c] = THIN  # steps up to the NPC at (577,333)
    else:
        first = any(m == a for a, b in CHAINS)
        last = any(m == b for a, b in CHAINS)
        if first: obj[g][1], obj[g][3] = 55, 54          # back to town, entry from place select
        elif m == 54: obj[g][3] = 56                     # new game start
        elif m > 54: obj[g][3] = 54                      # prologue entry (entry mode 2)
        else: obj[g][2] = 52                             # previous map
        if m in (54, 55, 56) or not (last or m == 57): obj[g][w - 3] = 53   # next map
        elif m != 57: obj[g][w - 3] = 55                 # end of a place: back to town
        kinds = KINDS.get(m, ())
        if kinds:
            n = 2 if w < 30 else 3
            for i in range(n):
                obj[f - 2][8 + i * ((w - 15) // (n - 1))] = CODE[kinds[i % len(kinds)]]
            obj[g][w - 6] = 33 if m == 54 else (33, 32, 31)[m % 3]  # a chest
        if w >= 30:
            for c in range(11, 16): col[f - 4][c] = THIN
    flat = lambda a: bytes(v & 0xff for row in a for v in row)
    return be('hhb', w, h, 0) + flat(obj) + flat(col)


# ---------------------------------------------------------------- script.qsc (all-zero key)
# quest q opens LAYOUT_TABLE's place whose required quest is q; each needs q-1 done, asks for the
# token the previous quest gave (counted on accept), and hands over the next token as reward.
# Quest 2 is the exception: its token drops in the place it opens, behind the paid unlock (buy 0).
# (name, description, offering NPC, hand-in NPC); NPC types are Game.getItemName 10..18
QUESTS = [('土地的请求', '土地说村外的荒野有鬼卒出没，去荒野看看吧。', 18, 18),
          ('寻找苏小小', '带着洁白的羽毛，到第二处地方的尽头找苏小小。', 15, 13),
          ('崔判官的日记', '到新开启的地方打败鬼卒，找回崔判官的日记交给他。', 14, 14),
          ('无名的墓碑', '大头鬼想知道墓碑的来历，把它交给他。', 12, 12),
          ('最后的遗书', '盖叫饭在找一封遗书，替他送去吧。', 17, 17),
          ('调兵虎符', '苏小小要借虎符一用，把虎符交给她。', 13, 13),
          ('兽皮与织', '崔判官说织就在前方，带上兽皮去见他。', 14, 14),
          ('与非烟同行', '非烟愿意与你同行，一起走完这段路。', 11, 11),
          ('紫水晶', '包打听知道最后的地方在哪里，用紫水晶换消息。', 15, 15),
          ('生死簿', '带着生死簿去找夏商，了结这一切。', 14, 14)]
TOKENS = [None, 187, 195, 189, 196, 199, 202, 190, 200, 193]  # item the quest asks for


def op(code, fmt='', *a):
    return be('b' + fmt, code, *a)


def quest(q):
    name, text, offer, hand = QUESTS[q]
    conds = [op(0, 'h', q - 1)] if q else []
    tok = TOKENS[q]
    tasks = [be('bhhb', 0, tok, 1, 0)] if tok else []
    rewards = [op(9, 'i', 200 * (q + 1)), op(10, 'hi', 0, 100 * (q + 1))]
    if q < 9 and q != 1: rewards.insert(0, op(8, 'hh', TOKENS[q + 1], 1))
    # quest 2's token is not given: accepting lets the enemies of the place it opens (maps 0-4) drop it
    accept_ops = [op(13, 'hb', tok, 1)] if q == 2 else []
    if q == 8: rewards.append(op(8, 'hh', 169, 1))       # revive water for the last fight
    if tok: rewards.append(op(11, 'hh', tok, 1))          # the token is handed over
    if q == 1: rewards.append(op(13, 'hb', 13, 1))        # Su Xiaoxiao moves to the town
    lst = lambda ops: be('b', len(ops)) + b''.join(ops)
    return (be('hb', q, 1) + utf(name) + utf(text) + be('bbi', 0, 0, 0x7FFF0001)
            + be('hhhh', 2 * q, 2 * q + 1, offer, hand) + lst(conds) + lst(tasks) + lst(accept_ops) + lst(rewards))


def qsc():
    blocks = [quest(q) for q in range(10)]
    off, index = 13 + 10 * len(blocks), b''
    for q, b in enumerate(blocks):
        index += be('hii', q, off, len(b))
        off += len(b)
    return be('b', 0) + b'\0' * 8 + be('hh', 10, 10) + index + b''.join(blocks)


# ---------------------------------------------------------------- dialogues ("speaker|text")
NPC = {10: '商人', 11: '非烟', 12: '大头鬼', 13: '苏小小', 14: '崔判官', 15: '包打听', 17: '盖叫饭', 18: '土地'}
CHAT = {10: ['要买点什么吗？', '好货不怕比。', '钱够了再来。'], 11: ['我会一直跟着你。', '小心前面的路。', '累了就歇一歇。'],
        14: ['生死自有定数。', '判官笔下无冤魂。', '你的名字不在簿上。'], 15: ['想打听消息？', '我什么都知道一点。', '消息可不便宜。'],
        12: ['我的头很大。', '别盯着我的头看。', '今天天气不错。'], 13: ['谢谢你来找我。', '城里真热闹。', '我会等你回来。'],
        17: ['饭还没好呢。', '饿了就来找我。', '吃饱了才有力气。'], 18: ['这片土地由我守护。', '荒野里要小心。', '常回来看看。']}
IDS = {10: 0, 11: 3, 14: 6, 15: 9, 12: 15, 13: 18, 17: 21, 18: 24}  # SceneGate dialog ids, 3 per NPC
DIALOGS = {'27': [('非烟', '这里的鬼卒比城外更凶，跟紧我。')],
           '99': [('*', '夏商倒下了。'), ('', '一阵白光过后，你回到了城里。')],
           '104': [('*', '你败给了夏商。'), ('', '醒来时，你已经躺在城里。')],
           '115': [('苏小小', '夏商就在前面。'), ('非烟', '这一次，我们一起面对。')],
           '116': [('', '夏商出现了，准备战斗！')],
           '117': [('*', '夏商倒下了，可非烟和苏小小也受了重伤。')],
           '118': [('', '你用两瓶还灵水救回了她们两个。')],
           '119': [('', '只有一瓶还灵水，只能救回一个人。')],
           '120': [('', '没有还灵水，谁也救不回来了。')],
           '121': [('非烟', '谢谢你。'), ('苏小小', '我们回城吧。')],
           '122': [('苏小小', '谢谢你救了我。')],
           '123': [('非烟', '谢谢你救了我。')],
           '124': [('', '你独自一人走回了城里。')]}
for t, lines in CHAT.items():
    for i, line in enumerate(lines):
        DIALOGS[str(IDS[t] + i)] = [(NPC[t], line)]
for i in (12, 13, 14):
    DIALOGS[str(i)] = [('', '……')]
for q, (name, text, offer, hand) in enumerate(QUESTS):
    DIALOGS['dialog%d' % (2 * q)] = [(NPC[offer], text)]
    DIALOGS['dialog%d' % (2 * q + 1)] = [(NPC[hand], '做得好，这是给你的报酬。')]
DIALOGS['dialog19'] = [(NPC[14], '生死簿回到了原处，一切都结束了。'), ('', '感谢游玩。')]


def main():
    os.makedirs(OUT, exist_ok=True)
    for n in PNGS:
        w, h = SIZES.get(n, (8, 10) if n.rstrip('0123456789') in DIGITS else (1, 1))
        put(n + '.png', png(w, h, (0, 0, 0, 255) if n == 'menu' else (0, 0, 0, 0)))
    for n, g in SHEETS.items():
        rect = SMALL if n.startswith(('bullet', 'blast')) else BIG if n.startswith('boss') else GATE if n == 'door' else BODY
        put(n + '.spk', spk(g, rect))
    for n, notes in MUSIC.items():
        put(n + '.mid', midi(notes * 2))
    put('res.txt', u16text(RES))
    put('mc.png', MC)
    put('script.qsc', qsc())
    for n, entries in DIALOGS.items():  # header '#' with no icons; no CR LF after the last entry
        put(n + '.txt', b'\xfe\xff' + '#\r\n'.encode('utf-16-be') + u16text(['%s|%s' % e for e in entries])[2:])
    for m in range(58):
        put('map%d.map' % m, build_map(m))


if __name__ == '__main__':
    main()
