package unnamed;

import java.util.Vector;

/**
 * A party member, and (as GameCanvas.player) the hero walking on the map.
 *
 * Stats: the base values come from the role record (UnitData) and the level, the permanent
 * bonuses come from stat goods and are saved, the equipment and the cultivation (xiuwei) level
 * add on top. refreshStats() recomputes the derived values, so equipping, levelling and goods
 * all change them. UnitData fields are read by file position (see GameCanvas.loadRoleDefs):
 * the base values, their growth per level, expGrowth (the exp factor) and levelTable
 * ({level, skill id} pairs).
 */
public class Player extends Monster {

    public static final int MAX_LEVEL = 99;
    public static final int SLOT_COUNT = 5;
    /** EquipDef.type of a summon; other skills go to the skill list. */
    public static final int SKILL_TYPE_SUMMON = 1;

    /** The role definition. */
    public UnitData profile;
    /** Role id (UnitData.baseId): the party lookup key, saved as a short. */
    public int roleId;

    // ---- map movement ----
    /** 0 = key control, 1 = auto-walk. */
    public byte moveMode;
    /** No triggers and no encounters (fly mode). */
    public boolean locked;
    /** In the air: no map collision, painted above the upper map layer. */
    public boolean flying;
    /** Riding the summoned mount (fly mode). */
    public boolean mounted;
    /** No walk animation. */
    public boolean frozen;
    /** Painted after the upper map layer. */
    public boolean drawOnTop;
    /** The walking picture is wider than 30 px. */
    public boolean isWide;
    /** Walk animation requested for this tick. */
    boolean walking;
    /** Foot position kept across reset()/finish(). */
    int footX, footY;

    // ---- level and experience ----
    public int level;
    /** Experience gathered towards the next level. */
    public int exp;
    /** Experience needed for the next level. */
    public int nextExp;
    /** Next every-10-levels tip (starts at the level-20 message). */
    public int milestone = 2;
    /** Set by BattleScreen on a level-up, shown on the result page. */
    public boolean leveledUp;

    // ---- stats: derived ----
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    public int hitRate;
    public int dodgeRate;
    public int critRate;
    // battle values copied by Unit
    public int attackMin;
    public int attackMax;
    /** Poison damage range dealt on a poisoning hit. */
    public int poisonMin;
    public int poisonMax;
    public int magicDefense;
    public int stunChance;
    /** Chance that a hit poisons. */
    public int poisonChance;
    public int instantKillChance;

    // ---- stats: base (role and level) ----
    public int baseHp;
    public int baseMp;
    public int baseAttack;
    public int baseDefense;
    public int baseSpeed;
    public int baseLuck;
    int baseHit, baseDodge, baseCrit;

    // ---- stats: permanent bonuses (stat goods), saved ----
    public int maxHpBonus;
    public int maxMpBonus;
    public int attackBonus;
    public int defenseBonus;
    public int speedBonus;
    public int hitBonus;
    public int dodgeBonus;
    public int critBonus;
    public int luckBonus;

    // ---- equipment and cultivation ----
    /** Equipment slots; null = empty. */
    public Item2[] equipSlots = new Item2[SLOT_COUNT];
    int eqHp, eqMp, eqAttack, eqDefense, eqSpeed, eqLuck, eqHit, eqDodge, eqCrit;
    /** Cultivation (xiuwei) index into GameCanvas.cultivationDefs; -1 = none. */
    int cultivationLevel = -1;

    // ---- skills ----
    /** Every learned skill (EquipDef), in learning order; this is what is saved. */
    public Vector knownSkills = new Vector();
    /** Learned skills that are not summons. */
    public Vector skills = new Vector();
    /** Learned summons. */
    public Vector summons = new Vector();
    /** The list the battle shows right now (skills or summons). */
    public Vector shownSkills = skills;
    /** Remembered battle list positions: skills, summons. */
    public int skillCursor;
    public int summonCursor;
    /** Remembered battle command (0..5). */
    public byte commandIndex;
    /** Skills learned by the level-ups of the current battle. */
    public Vector pendingLearn = new Vector();

    /** A member of role `role` at level 1 with its level-1 skills and full HP/MP. */
    public Player(UnitData role) {
        profile = role;
        roleId = role.baseId;
        id = 0;
        team = 0;
        setLevel(1, true);
    }

    /** New game: loads the walking picture of the role. */
    public void init() {
        reset();
        loadAnimation(profile.label, profile.frameNames);
        finish();
        restoreFull();
    }

    // =================================================================== map movement

    public void setMoveMode(byte mode) {
        moveMode = mode;
    }

    /** Ends auto-walk. */
    public void stopMoving() {
        moveMode = 0;
        state = 0;
        action = 0;
    }

    /** Drops a scripted walk or follow. */
    public void clearPath() {
        walkLeft = 0;
        leader = null;
        state = 0;
        action = 0;
    }

    /** 1 = take one step in the facing direction this tick. */
    public void setAction(byte newState) {
        state = newState;
    }

    /** Shows the walk animation (this tick). */
    public void setWalking(boolean w) {
        walking = w;
    }

    /** Sets the pose (0 stand, 1 walk) and stops; reset restarts the animation. */
    public void setPose(byte pose, boolean reset) {
        action = pose;
        state = 0;
        walking = false;
        if (reset) {
            tick = 0;
        }
    }

    public void setControlled(boolean c) {
        controlled = c;
        walking = false;
    }

    /** In the air there is no map collision and the hero is painted on top. */
    public void setFlying(boolean f) {
        flying = f;
        collidable = !f;
        drawOnTop = f;
    }

    /** m's box meets the area one half-box ahead of the hero. */
    public boolean isFacing(Monster m) {
        int fx = x + DIR_X[direction] * (width / 2 + 8);
        int fy = y + DIR_Y[direction] * (height / 2 + 8);
        return fx < m.x + m.width && fx + width > m.x && fy < m.y + m.height && fy + height > m.y;
    }

    /** The boxes touch or overlap. */
    public boolean collidesWith(Monster m) {
        return x <= m.x + m.width && x + width >= m.x && y <= m.y + m.height && y + height >= m.y;
    }

    /** Close enough for a wandering monster to start chasing. */
    public boolean isNear(Monster m) {
        return distance(m) < NEAR_RANGE;
    }

    /** Inside CHASE_RANGE (see Monster.aiState). */
    public boolean isInRange(Monster m) {
        return distance(m) < CHASE_RANGE;
    }

    /** Larger axis distance between the two centres. */
    int distance(Monster m) {
        int dx = Math.abs((m.x + m.width / 2) - (x + width / 2));
        int dy = Math.abs((m.y + m.height / 2) - (y + height / 2));
        return dx > dy ? dx : dy;
    }

    /** Drops the picture, remembering where the feet are. */
    public void reset() {
        footX = x + width / 2;
        footY = y + height;
        sprite = null;
        clearPath();
        tick = 0;
    }

    /** Loads /action/<name>.a2 with the images /action/<imageNames[i]>.png. */
    public void loadAnimation(String name, String[] imageNames) {
        setAnimation(GameCanvas.instance.loadAnimation(GameCanvas.actionPath, name, imageNames));
    }

    /** Puts the new box back on the remembered feet. */
    public void finish() {
        x = footX - width / 2;
        y = footY - height;
        isWide = width > 30;
        setPose((byte) 0, true);
    }

    public void update() {
        if (state == 2 || state == 3) {
            super.update();
            return;
        }
        tick++;
        if (state == 1) {
            moveDx = DIR_X[direction] * stepSize;
            moveDy = DIR_Y[direction] * stepSize;
            if (GameCanvas.canMove(this)) {
                moveBy(moveDx, moveDy);
                // The camera follows at the hero's own speed, so he never walks out of view.
                camSpeedX = moveDx;
                camSpeedY = moveDy;
            }
            state = 0;
        }
        action = (byte) (walking && !frozen ? 1 : 0);
        walking = false;
    }

    /** Before a battle: the hero stops and stands. */
    public void prepareBattle() {
        clearPath();
        moveMode = 0;
        setPose((byte) 0, true);
    }

    /** Walking speed back to the default. */
    public void resetSpeed() {
        stepSize = DEFAULT_STEP;
    }

    // =================================================================== level and experience

    /** Experience needed to pass `lv`. */
    int expFor(int lv) {
        return lv * lv * 10 + profile.expGrowth * lv;
    }

    /** Sets the level, learns the skills up to it and recomputes; refill = full HP/MP. */
    public void setLevel(int lv, boolean refill) {
        if (lv < 1) {
            lv = 1;
        } else if (lv > MAX_LEVEL) {
            lv = MAX_LEVEL;
        }
        level = lv;
        nextExp = expFor(lv);
        Vector list = levelSkills();
        for (int i = 0; i < list.size(); i++) {
            learnSkill((EquipDef) list.elementAt(i));
        }
        refreshStats();
        if (refill) {
            restoreFull();
        }
    }

    public void addExp(int n) {
        exp += n;
    }

    /** Applies every level the experience reaches; true when at least one was gained. */
    public boolean checkLevelUp() {
        boolean up = false;
        while (level < MAX_LEVEL && exp >= nextExp) {
            exp -= nextExp;
            level++;
            nextExp = expFor(level);
            up = true;
        }
        if (up) {
            refreshStats();
        }
        return up;
    }

    /** Level-up outside battle: applies the levels, learns their skills and refills. */
    public void levelUp() {
        if (checkLevelUp()) {
            learnSkills(levelSkills(), false);
            restoreFull();
        }
    }

    /** Skills of the level table that the current level allows and that are not known yet. */
    public Vector levelSkills() {
        Vector list = new Vector();
        short[][] table = profile.levelTable;
        if (table == null) {
            return list;
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].length >= 2 && table[i][0] <= level) {
                EquipDef def = GameCanvas.findSkillDef(table[i][1]);
                if (def != null && !knownSkills.contains(def) && !list.contains(def)) {
                    list.addElement(def);
                }
            }
        }
        return list;
    }

    /** Learns the skills and lists them in pendingLearn; show = one bubble per skill. */
    public void learnSkills(Vector list, boolean show) {
        for (int i = 0; i < list.size(); i++) {
            EquipDef def = (EquipDef) list.elementAt(i);
            learnSkill(def);
            pendingLearn.addElement(def);
            if (show) {
                GameCanvas.instance.showBubble(profile.name + "习得" + def.name, (byte) 0, (byte) 0, false);
            }
        }
    }

    // =================================================================== skills

    /** Learns a skill (once); summons go to summons, the rest to skills. */
    public void learnSkill(EquipDef def) {
        if (def == null || knownSkills.contains(def)) {
            return;
        }
        knownSkills.addElement(def);
        if (def.type == SKILL_TYPE_SUMMON) {
            summons.addElement(def);
        } else {
            skills.addElement(def);
        }
    }

    /** Forgets a skill. */
    public void forgetSkill(EquipDef def) {
        knownSkills.removeElement(def);
        skills.removeElement(def);
        summons.removeElement(def);
        if (skillCursor >= skills.size()) {
            skillCursor = skills.size() > 0 ? skills.size() - 1 : 0;
        }
        if (summonCursor >= summons.size()) {
            summonCursor = summons.size() > 0 ? summons.size() - 1 : 0;
        }
    }

    // =================================================================== equipment

    /** Equips item in slot (null empties it); the bag is the caller's business. */
    public void setSlot(int slot, Item2 item) {
        equipSlots[slot] = item;
        updateEquipStats();
    }

    /** Equips item in the slot its record names; null does nothing. */
    public void equipInSlot(Item2 item) {
        if (item != null) {
            setSlot(item.equipSlot, item);
        }
    }

    /** How many of item this member wears. */
    public int countEquipped(Item2 item) {
        int n = 0;
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] != null && equipSlots[i] == item) {
                n++;
            }
        }
        return n;
    }

    /** Sets the cultivation (xiuwei) level: an index into GameCanvas.cultivationDefs. */
    public void setCultivation(int index) {
        cultivationLevel = index;
        refreshStats();
    }

    // =================================================================== stats

    /** Base values from the role record and the level. */
    public void updateStats() {
        UnitData role = profile;
        int gained = level - 1;
        baseHp = role.baseHp + role.hpGrowth * gained;
        baseMp = role.baseMp + role.mpGrowth * gained;
        baseAttack = role.baseAttack + role.attackGrowth * gained;
        baseDefense = role.baseDefense + role.defenseGrowth * gained;
        baseSpeed = role.baseSpeed + role.speedGrowth * gained;
        baseLuck = role.baseLuck;
        baseHit = role.baseHit;
        baseDodge = role.baseDodge;
        baseCrit = role.baseCrit;
        combine();
    }

    /** Sums of the worn equipment. */
    public void updateEquipStats() {
        eqHp = eqMp = eqAttack = eqDefense = eqSpeed = eqLuck = eqHit = eqDodge = eqCrit = 0;
        for (int i = 0; i < equipSlots.length; i++) {
            Item2 item = equipSlots[i];
            if (item != null) {
                eqHp += item.hp;
                eqMp += item.mp;
                eqAttack += item.attack;
                eqDefense += item.defense;
                eqSpeed += item.speed;
                eqLuck += item.luck;
                eqHit += item.hitRate;
                eqDodge += item.dodgeRate;
                eqCrit += item.critRate;
            }
        }
        combine();
    }

    /** Recomputes everything from role, level, bonuses, equipment and cultivation. */
    public void refreshStats() {
        updateStats();
        updateEquipStats();
    }

    /** Derived value = base + permanent bonus + equipment + cultivation; HP/MP are capped. */
    void combine() {
        int abHp = 0, abMp = 0, abAttack = 0, abDefense = 0, abSpeed = 0, abLuck = 0;
        if (cultivationLevel >= 0 && GameCanvas.cultivationDefs != null && cultivationLevel < GameCanvas.cultivationDefs.length) {
            QuestSlot cultivation = GameCanvas.cultivationDefs[cultivationLevel];
            abHp = cultivation.maxHpBonus;
            abMp = cultivation.maxMpBonus;
            abAttack = cultivation.attackBonus;
            abDefense = cultivation.defenseBonus;
            abSpeed = cultivation.magicAttackBonus;
            abLuck = cultivation.magicDefenseBonus;
        }
        maxHp = baseHp + maxHpBonus + eqHp + abHp;
        maxMp = baseMp + maxMpBonus + eqMp + abMp;
        attack = baseAttack + attackBonus + eqAttack + abAttack;
        defense = baseDefense + defenseBonus + eqDefense + abDefense;
        speed = baseSpeed + speedBonus + eqSpeed + abSpeed;
        luck = baseLuck + luckBonus + eqLuck + abLuck;
        hitRate = baseHit + hitBonus + eqHit;
        dodgeRate = baseDodge + dodgeBonus + eqDodge;
        critRate = baseCrit + critBonus + eqCrit;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        // Battle values: luck widens the damage roll and drives the status chances.
        attackMin = attack;
        attackMax = attack + luck;
        poisonMin = attack / 10;
        poisonMax = attack / 5;
        // Magic defence (Unit.magicDefense): spells lose this much damage.
        magicDefense = profile.magicDefense;
        stunChance = luck / 5;
        poisonChance = luck / 5;
        instantKillChance = luck / 10;
    }

    /** Full HP and MP. */
    public void restoreFull() {
        hp = maxHp;
        mp = maxMp;
    }

    /** Drops every permanent bonus and recomputes (rebuilding a member). */
    public void clearBonuses() {
        maxHpBonus = maxMpBonus = attackBonus = defenseBonus = speedBonus = 0;
        hitBonus = dodgeBonus = critBonus = luckBonus = 0;
        refreshStats();
    }
}
