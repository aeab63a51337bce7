#!/usr/bin/env python3
"""Writes the nine definition tables (/role.tbd ... /xiuwei.tbd) in the byte layout that the
GameCanvas loaders read (java.io.DataInputStream, big-endian): int count, then the records.

Usage: make_tables.py OUT_DIR [table ...]   (default: all nine tables)

Field codes: h short, i int, b byte (a bool is written 0/1), u UTF, L list joined with ';',
M (id, value) pairs written "id,value;id,value", T rows of shorts "a,b;c,d",
G enemy AI tiers (threshold, castPercent, [(skillId, weight), ...]) written "T,R|s,w,s,w;...".
Names are the record class fields; UnitData's names follow its positions (see the loader).
"""
import os
import struct
import sys

LAYOUT = {
    # loadRoleDefs -> UnitData. role 0 is the hero of a new game.
    'role': 'baseId:h name:u label:u frameNames:L spritePath:u actionNames:L kind:b baseHp:h '
            'baseMp:h baseAttack:h baseDefense:h baseSkill:h magicDefense:h baseSpeed:b baseHit:h '
            'baseCrit:b baseDodge:h baseLuck:h growthTier:b expGrowth:h hpGrowth:b mpGrowth:b '
            'attackGrowth:b defenseGrowth:b levelCap:b rarity:b speedGrowth:b sortKey:b shape:b '
            'levelTable:T',
    # loadNpcDefs -> ItemRecord (NPC templates)
    'npc': 'id:h name:u animationName:u imageNames:L type:b collisionMode:b',
    # loadEnemyDefs -> MonsterRecord. dropTableId is the drop.tbd id of the enemy.
    'enemy': 'id:h name:u spritePath:u imageNames:L exp:i hp:h mp:h attack:h level:b defense:h '
             'speed:b magic:h resistance:h element:b gold:h hitRate:b critRate:b dodgeRate:b '
             'dropRate:b dropTableId:b aiType:b imageId:b scale:b tiers:G escapeRate:b isBoss:b',
    # loadSkillDefs -> EquipDef (skills; id must equal the position in the file)
    'skill': 'id:h name:u description:u attributes:L type:b subType:b attack:h defense:h '
             'attackBuffPercent:b defenseBuffPercent:b agilityBuffPercent:b spiritBuffPercent:b '
             'curesPoison:b curesSeal:b revives:b canEquip:b heal:h mpCost:h healPercent:h '
             'agilityBonus:h kind:b equipSlot:b price:i iconIndex:b animationId:b soundId:b '
             'isUnique:b requiredLevel:b buffTurns:h effectType:b unused:u',
    # loadGoodsDefs -> ObjectDef (goods). statGains: attack, defense, speed, max HP, max MP, luck.
    'item': 'id:h name:u type:b cost:h statGains:L heal:h healPercent:h mpRestore:h targetType:b '
            'mpPercent:h animationId:b soundId:b hitCount:b level:b element:b curesPoison:b '
            'curesSeal:b revives:b usableOnMap:b fieldOnly:b iconIndex:b description:u',
    # loadEquipDefs -> Item2 (equipment)
    'equip': 'id:h name:u type:b subType:b price:i effectIds:L isStackable:b maxStack:h level:b '
             'hp:h mp:h attack:h defense:h magicAttack:h magicDefense:h speed:h luck:h hitRate:b '
             'dodgeRate:b critRate:b iconId:b animationId:b soundId:b equipSlot:b description:u',
    # loadDropDefs -> MapDef (money, exp and drops of an enemy)
    'drop': 'id:h money:i moneyRange:b exp:h expRange:b itemDrops:M equipDrops:M',
    # loadQuestDefs -> Item (quests)
    'task': 'id:h name:u description:u isMaster:b type:b required:M startNpcId:h finishNpcId:h '
            'rewards:M targets:M finishText:u',
    # loadCultivationDefs -> QuestSlot (cultivation tiers, used by position; one bonus must be
    # non-zero)
    'xiuwei': 'id:h name:u maxHpBonus:h maxMpBonus:h attackBonus:h defenseBonus:h '
              'magicAttackBonus:h magicDefenseBonus:h critBonus:b dodgeBonus:b reward:h '
              'description:u',
}

# Defaults for fields a row leaves out. Lists are never empty: the loaders cannot read an empty one.
DEFAULT = {'h': 0, 'i': 0, 'b': 0, 'u': '', 'L': ['0'], 'M': [(-1, 0)], 'T': [(1, 0)],
           'G': [(100, 0, [(0, 0)])]}

ROWS = {
    'role': [
        # Player.updateStats: base values and growth per level; luck gives the poison/stun
        # chance (luck / 5); speedGrowth is also the battle damage multiplier.
        # levelTable: level,skill rows.
        dict(baseId=0, name='石小川', label='hero', frameNames=['hero'], spritePath='hero_b',
             actionNames=['hero_b'], baseHp=100, baseMp=50, baseAttack=10, baseDefense=5,
             baseSkill=10, magicDefense=5, baseSpeed=10, baseHit=90, baseCrit=5, baseDodge=5,
             baseLuck=50, expGrowth=0, hpGrowth=10, mpGrowth=5, attackGrowth=2, defenseGrowth=2,
             levelCap=2, rarity=2, speedGrowth=1,
             levelTable=[(1, 0), (1, 1), (3, 4)]),
        dict(baseId=1, name='林小禾', label='mate', frameNames=['mate'], spritePath='mate_b',
             actionNames=['mate_b'], baseHp=80, baseMp=80, baseAttack=8, baseDefense=4,
             baseSkill=14, magicDefense=6, baseSpeed=12, baseHit=90, baseCrit=5, baseDodge=8,
             baseLuck=20, expGrowth=0, hpGrowth=8, mpGrowth=8, attackGrowth=1, defenseGrowth=1,
             levelCap=3, rarity=3, speedGrowth=1,
             levelTable=[(1, 1), (1, 2), (1, 3)]),
    ],
    # animationName/imageNames: map sprite /action/<animationName>.a2 and its images.
    # type 1 NPC (talks), 3 roaming monster (touch = random battle); collisionMode non-zero blocks.
    'npc': [dict(id=1, name='村民', animationName='npc', imageNames=['npc'], type=1,
                 collisionMode=1),
            dict(id=2, name='老者', animationName='npc2', imageNames=['npc2'], type=1,
                 collisionMode=1),
            dict(id=3, name='小妖', animationName='mon', imageNames=['mon'], type=3)],
    # tiers: (hp percent at or below, cast percent, [(skill id, weight)]).
    'enemy': [
        dict(id=1, name='小妖', spritePath='mon_b', imageNames=['mon_b'], exp=10, hp=30, attack=5,
             level=1, defense=1, speed=5, hitRate=90, critRate=5, dodgeRate=5, dropTableId=1, scale=1,
             tiers=[(100, 0, [(0, 100)])], escapeRate=50),
        dict(id=2, name='蛇妖', spritePath='boss_b', imageNames=['boss_b'], exp=30, hp=80,
             attack=8, level=2, defense=2, speed=6, magic=4, hitRate=90, critRate=5, dodgeRate=5,
             dropTableId=2, scale=1, tiers=[(100, 20, [(0, 100)]), (50, 40, [(0, 50), (2, 50)])],
             escapeRate=0, isBoss=1),
    ],
    # Skill ids are positions. kind: 0 one enemy, 1 all enemies, 3 one ally, 4 all allies.
    # animationId n plays /action/eff<n>.a2; iconIndex < 9 (/jineng strip).
    'skill': [
        dict(id=0, name='剑气', description='攻击单个敌人', attack=20, kind=0, mpCost=5,
             animationId=1, requiredLevel=1),
        dict(id=1, name='回春', description='恢复一名同伴的生命', kind=3, heal=30, healPercent=10,
             mpCost=8, iconIndex=1, animationId=2, requiredLevel=1),
        dict(id=2, name='万剑诀', description='攻击全部敌人', attack=12, kind=1, mpCost=12,
             iconIndex=2, animationId=1, requiredLevel=1),
        dict(id=3, name='清心', description='解除一名同伴的中毒与封印', kind=3, curesPoison=1,
             curesSeal=1, mpCost=6, iconIndex=3, animationId=3, requiredLevel=1),
        dict(id=4, name='金刚', description='全体攻防提升三回合', kind=4, attackBuffPercent=25,
             defenseBuffPercent=25, buffTurns=3, mpCost=10, iconIndex=4, animationId=4,
             requiredLevel=1),
    ],
    # statGains: permanent gains attack, defense, speed, max HP, max MP, luck (all 0 = usable in
    # battle). iconIndex < 12 (/danyao strip).
    'item': [dict(id=1, name='金疮药', cost=10, statGains=['0'] * 6, heal=50, usableOnMap=1,
                  description='恢复50点生命'),
             dict(id=2, name='还魂丹', cost=50, statGains=['0'] * 6, heal=20, healPercent=20,
                  mpRestore=20, revives=1, usableOnMap=1,
                  iconIndex=1, description='复活倒下的同伴')],
    # equipSlot 0 weapon, 1 armour.
    'equip': [dict(id=1, name='铁剑', price=100, maxStack=1, level=1, attack=5, equipSlot=0,
                   description='普通的铁剑'),
              dict(id=2, name='布衣', type=1, price=80, maxStack=1, level=1, defense=4, hp=10,
                   equipSlot=1, iconId=1, description='粗布衣服')],
    # Reward tables of the enemies (enemy.dropTableId): goods and equipment (id, percent) drops.
    'drop': [dict(id=1, money=10, moneyRange=5, exp=10, expRange=5, itemDrops=[(1, 50)],
                  equipDrops=[(1, 10)]),
             dict(id=2, money=40, moneyRange=10, exp=30, expRange=10, itemDrops=[(1, 100), (2, 30)],
                  equipDrops=[(2, 50)])],
    'task': [dict(id=1, name='初出茅庐', description='去找将军打败蛇妖', isMaster=1, startNpcId=3,
                  finishNpcId=3, rewards=[(1, 2)], finishText='任务：去找东边的将军，打败蛇妖'),
             dict(id=2, name='寻药', description='带三份金疮药给老者', startNpcId=3, finishNpcId=3,
                  required=[(1, 3)], rewards=[(2, 1)], finishText='任务：带三份金疮药给老者')],
    # Cultivation tiers, by position; each needs one non-zero bonus.
    'xiuwei': [dict(id=0, name='筑基', maxHpBonus=10, maxMpBonus=10, attackBonus=2,
                    defenseBonus=2, reward=10, description='修为一层'),
               dict(id=1, name='金丹', maxHpBonus=30, maxMpBonus=30, attackBonus=6,
                    defenseBonus=6, reward=30, description='修为二层')],
}


def pack(code, v):
    if code == 'h':
        return struct.pack('>h', v)
    if code == 'i':
        return struct.pack('>i', v)
    if code == 'b':
        return struct.pack('>b', int(v))
    if code == 'L':
        v = ';'.join(str(x) for x in v)
    elif code in 'MT':
        v = ';'.join(','.join(str(n) for n in row) for row in v)
    elif code == 'G':
        v = ';'.join('%d,%d|%s' % (t, r, ','.join('%d,%d' % p for p in pairs))
                     for t, r, pairs in v)
    e = v.encode('utf-8')  # modified UTF-8 equals UTF-8 for BMP text without U+0000
    return struct.pack('>H', len(e)) + e


def write(out, name, rows):
    fields = [f.split(':') for f in LAYOUT[name].split()]
    data = bytearray(struct.pack('>i', len(rows)))
    for row in rows:
        unknown = set(row) - set(n for n, c in fields)
        if unknown:
            raise SystemExit('%s: unknown fields %s' % (name, sorted(unknown)))
        for n, c in fields:
            data += pack(c, row.get(n, DEFAULT[c]))
    with open(os.path.join(out, name + '.tbd'), 'wb') as f:
        f.write(bytes(data))


if __name__ == '__main__':
    out = sys.argv[1] if len(sys.argv) > 1 else '.'
    os.makedirs(out, exist_ok=True)
    for name in sys.argv[2:] or LAYOUT:
        write(out, name, ROWS[name])
