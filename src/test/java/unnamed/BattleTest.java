package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles: random and scripted fights, the commands (attack, skill, item, flee, summon,
 * shop), winning and losing, played with the keys on a new game; plus the hit and spell rules
 * on units built from the enemy table.
 */
public class BattleTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.startToTitle();
        newGame();
    }

    /** Title, 开始游戏, start.s: the village. The roaming monsters are held still. */
    static void newGame() {
        while (canvas.selectedIndex != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        toWorld();
        Vector roamers = roamers();
        for (int i = 0; i < roamers.size(); i++) {
            ((Monster) roamers.elementAt(i)).inactive = true;
        }
    }

    static Vector roamers() {
        Vector list = new Vector();
        for (int i = 0; i < GameCanvas.allSprites.size(); i++) {
            Sprite s = (Sprite) GameCanvas.allSprites.elementAt(i);
            if (s.type == 3 && !s.removed) {
                list.addElement(s);
            }
        }
        return list;
    }

    static BattleScreen battle() {
        return canvas.battleController;
    }

    /** A test that failed inside a fight leaves it won, so the next one starts in the village. */
    @After
    public void leaveBattle() {
        if (!battle().finished
                && (GameCanvas.sceneState == 20 || GameCanvas.sceneState == 9 && canvas.bubbleReturnState == 20)) {
            while (GameCanvas.sceneState == 9) {
                Phone.press(Phone.OK);
            }
            holdMonsters();
            win();
        }
    }

    /** Waits for a bubble, checks its text and closes it. */
    static void expectBubble(String text) {
        Phone.waitForState(9);
        assertEquals(text, Phone.text(canvas.currentDialog));
        Phone.press(Phone.OK);
    }

    /** Closes bubbles until the world runs. */
    static void toWorld() {
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                if (GameCanvas.sceneState == 9) {
                    Phone.press(Phone.OK);
                }
                return GameCanvas.sceneState == 5;
            }
        });
    }

    /** Waits until the first hero waits for a command (phase 0, sub-phase 0). */
    static void waitForCommand() {
        waitForSettled(false);
    }

    /**
     * Waits until the battle rests: a hero waits for a command (or in the command menu) or, with
     * orResult, the
     * result panel is up. A turn's end passes through other phases within one frame, so the
     * state must hold over a few frames.
     */
    static void waitForSettled(final boolean orResult) {
        Phone.Check settled = new Phone.Check() {
            public boolean holds() {
                BattleScreen b = battle();
                return GameCanvas.sceneState == 20 && b.phase == 0 && b.subPhase <= 1
                        || orResult && (b.phase == 2 || b.phase == 6 || b.finished);
            }
        };
        try {
            do {
                Phone.waitFor(settled);
                Phone.pause(200);
            } while (!settled.holds());
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", battle phase " + battle().phase + "/" + battle().subPhase);
        }
    }

    /** Starts a fight against the given enemy ids the way the map does, and holds the enemies. */
    static void fight(int[] ids) {
        Encounter[] ens = new Encounter[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ens[i] = new Encounter(ids[i], -1, 0);
        }
        canvas.startBattle(true, ens, null, false, 0);
        waitForCommand();
        holdMonsters();
    }

    /** Sealed monsters skip their turns, so the heroes' values stay put between commands. */
    static void holdMonsters() {
        for (int i = 0; i < BattleScreen.monsters.length; i++) {
            BattleScreen.monsters[i].sealTurns = 1000;
        }
    }

    /** OK opens the command menu (unless a refused command left it open), RIGHT moves to entry, OK chooses it. */
    static void choose(int entry) {
        if (battle().subPhase == 0) {
            Phone.press(Phone.OK);
        }
        assertEquals(1, battle().subPhase);
        // The hero whose turn it is: the first living one who has not acted.
        Player p = canvas.player;
        for (int i = BattleScreen.heroes.length - 1; i >= 0; i--) {
            if (!BattleScreen.heroes[i].acted && !BattleScreen.heroes[i].dead) {
                p = BattleScreen.heroes[i].player;
            }
        }
        while (p.commandIndex != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.OK);
    }

    /** Attacks until every monster is down (one hit each), then closes both result pages. */
    static void win() {
        while (true) {
            waitForSettled(true);
            if (battle().phase != 0) {
                break;
            }
            for (int i = 0; i < BattleScreen.monsters.length; i++) {
                BattleScreen.monsters[i].hp = 1;
                BattleScreen.monsters[i].dodgeRate = 0;
            }
            choose(0);
            Phone.press(Phone.OK);
        }
        closeResult();
    }

    static void closeResult() {
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                if (GameCanvas.sceneState == 20 && battle().phase == 2) {
                    Phone.press(Phone.OK);
                }
                return battle().finished;
            }
        });
    }

    static int bagCount(int goodsId) {
        Vector bag = GameCanvas.playerStats.bagSlots[0];
        for (int i = 0; i < bag.size(); i++) {
            GoodsStack s = (GoodsStack) bag.elementAt(i);
            if (s.goods.id == goodsId) {
                return s.count;
            }
        }
        return 0;
    }

    /** Touching a roaming monster starts a fight with 1-2 enemies from the map's list. */
    @Test
    public void walkingIntoARoamingMonsterStartsARandomBattle() {
        toWorld();
        Monster roamer = (Monster) roamers().elementAt(0);
        roamer.x = canvas.player.x;
        roamer.y = canvas.player.y;
        roamer.inactive = false;
        Phone.waitForState(20);
        waitForCommand();
        assertTrue(roamer.removed);
        int n = BattleScreen.monsters.length;
        assertTrue(n >= 1 && n <= 2);
        for (int i = 0; i < n; i++) {
            int id = BattleScreen.monsters[i].monster.id;
            assertTrue(id == 1 || id == 2);
        }
        holdMonsters();
        win();
        Phone.waitForState(5);
    }

    /** A script's battle command; a win runs the follow-up, a loss with the flag returns. */
    @Test
    public void scriptedBattleRunsItsFollowUpAndMayBeLost() {
        toWorld();
        ScriptRunner.setVar("boss", 0);
        canvas.setScriptPath("fight");
        expectBubble("将军：蛇妖就在前面，去吧！");
        waitForCommand();
        assertEquals("win", battle().followUpScript);
        assertFalse(battle().ignoreDefeat);
        assertEquals(2, BattleScreen.monsters.length);
        assertEquals(2, BattleScreen.monsters[0].monster.id);
        assertEquals(1, BattleScreen.monsters[1].monster.id);
        holdMonsters();
        win();
        expectBubble("打败了蛇妖！回去告诉老者吧。");
        assertEquals(1, ScriptRunner.getVar("boss"));

        // The same command with the defeat flag: losing returns to the village and runs win.s.
        ScriptRunner.setVar("boss", 0);
        canvas.runCommand(new String[] { "1", "-1", "-1", "-1", "win", "true", "3" }, 79);
        waitForCommand();
        assertTrue(battle().ignoreDefeat);
        assertEquals(3, battle().backgroundIndex);
        loseTurn();
        expectBubble("打败了蛇妖！回去告诉老者吧。");
        assertEquals(1, ScriptRunner.getVar("boss"));
        assertEquals(5, GameCanvas.sceneState);
    }

    /** The hero attacks once with 1 HP left and no defence or dodge; the monster's answer kills it. */
    static void loseTurn() {
        Unit hero = BattleScreen.heroes[0];
        Unit monster = BattleScreen.monsters[0];
        monster.hp = monster.maxHp = 30000;
        monster.dodgeRate = 0;
        hero.hp = 1;
        hero.dodgeRate = 0;
        hero.defense = 0;
        hero.instantKillChance = hero.stunChance = hero.poisonChance = 0;
        choose(0);
        Phone.press(Phone.OK);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return battle().finished;
            }
        });
        assertEquals(BattleScreen.resultLose, battle().resultFlag);
    }

    /** An attack hurts its target when the turn ends; a dead enemy disappears. */
    @Test
    public void attackHurtsThenKillsAndTheDeadEnemyDisappears() {
        toWorld();
        fight(new int[] { 1, 1 });
        Unit hero = BattleScreen.heroes[0];
        Unit first = BattleScreen.monsters[0];
        first.hp = first.maxHp = 1000;
        first.dodgeRate = 0;
        first.defense = 3;
        hero.attackMin = hero.attackMax = 20;
        hero.critRate = hero.instantKillChance = hero.poisonChance = hero.stunChance = 0;
        // (20 / level + 20) * attackSpeed - defence
        int damage = (20 / hero.power + 20) * hero.attackSpeed - 3;
        choose(0);
        assertEquals(2, battle().subPhase);
        Phone.press(Phone.OK);
        waitForCommand();
        assertEquals(1000 - damage, first.hp);

        // LEFT moves the cursor to the other monster; one more hit kills it and it is hidden.
        Unit second = BattleScreen.monsters[1];
        second.hp = 1;
        second.dodgeRate = 0;
        choose(0);
        Phone.press(Phone.LEFT);
        assertSame(second, BattleScreen.monsters[hero.targetIndex]);
        Phone.press(Phone.OK);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !BattleScreen.monsters[1].visible;
            }
        });
        assertTrue(second.dead);
        assertTrue(first.visible);
        win();
    }

    /** The skill list, too little qi, a spell, a heal and a buff; the list cursor is kept. */
    @Test
    public void skillsSpendQiAndApplyTheirEffects() {
        toWorld();
        Player p = canvas.player;
        if (!p.skills.contains(GameCanvas.skillDefs[4])) {
            p.learnSkill(GameCanvas.skillDefs[4]);
        }
        fight(new int[] { 1 });
        Unit hero = BattleScreen.heroes[0];
        Unit monster = BattleScreen.monsters[0];
        monster.hp = monster.maxHp = 5000;
        monster.magicDefense = 0;

        // A remembered cursor at the end of a list that has since shrunk is pulled back onto it.
        p.skillCursor = p.skills.size();
        hero.mp = 0;
        choose(1);
        assertEquals(3, battle().subPhase);
        assertSame(p.skills, p.shownSkills);
        assertEquals(p.skills.size() - 1, p.skillCursor);
        while (p.skillCursor > 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.OK);
        expectBubble("真气不足!");

        // 剑气 (kind 0): qi is spent, the spell hits once for roll + skill attack - magic defence.
        hero.mp = 50;
        EquipDef spell = (EquipDef) p.skills.elementAt(0);
        Phone.waitForState(20);
        Phone.press(Phone.OK);
        assertEquals(4, battle().subPhase);
        Phone.press(Phone.OK);
        waitForCommand();
        assertEquals(50 - spell.mpCost, hero.mp);
        int lost = 5000 - monster.hp;
        assertTrue("spell took " + lost, lost >= hero.attackMin + spell.attack && lost <= hero.attackMax + spell.attack);

        // 回春 (kind 3) on the hero: heal + maxHp * percent, capped; then 金刚 (kind 4) buffs.
        EquipDef heal = (EquipDef) p.skills.elementAt(1);
        hero.hp = 10;
        choose(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        waitForCommand();
        assertEquals(Math.min(hero.maxHp, 10 + heal.heal + hero.maxHp * heal.healPercent / 100), hero.hp);

        EquipDef buff = GameCanvas.skillDefs[4];
        choose(1);
        while (p.skillCursor != p.skills.indexOf(buff)) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        waitForCommand();
        assertEquals(hero.attackMin * buff.attackBuffPercent / 100, hero.attackBuff);
        assertEquals(hero.defense * buff.defenseBuffPercent / 100, hero.defenseBuff);
        // One round has passed since the cast (the monster's), so one turn is used up.
        assertEquals(buff.buffTurns, hero.attackBuffTurns);
        win();

        // 回春 on 林小禾 before her turn leaves her that turn.
        canvas.joinParty(1);
        try {
            fight(new int[] { 1 });
            BattleScreen.heroes[0].mp = 50;
            choose(1);
            while (p.skillCursor > p.skills.indexOf(heal)) {
                Phone.press(Phone.UP);
            }
            Phone.press(Phone.OK);
            Phone.press(Phone.RIGHT);
            assertEquals(1, BattleScreen.heroes[0].slotIndex);
            Phone.press(Phone.OK);
            waitForCommand();
            assertTrue(BattleScreen.heroes[0].acted);
            assertFalse(BattleScreen.heroes[1].acted);
            win();
        } finally {
            canvas.leaveParty(1);
        }
    }

    /** The bag grid; a used item heals and leaves the bag; an unfit one is refused. */
    @Test
    public void itemsHealAndAreUsedUpOrRefused() {
        toWorld();
        Vector bag = GameCanvas.playerStats.bagSlots[0];
        while (!bag.isEmpty()) {
            GoodsStack s = (GoodsStack) bag.elementAt(0);
            GameCanvas.playerStats.addGoods(s.goods, -s.count);
        }
        ObjectDef salve = GameCanvas.findGoodsDef(1);
        ObjectDef elixir = GameCanvas.findGoodsDef(2);
        GameCanvas.playerStats.addGoods(salve, 1);
        GameCanvas.playerStats.addGoods(elixir, 1);
        fight(new int[] { 1 });
        Unit hero = BattleScreen.heroes[0];

        // 还魂丹 revives: with nobody down it cannot be used now.
        choose(2);
        assertEquals(5, battle().subPhase);
        Phone.press(Phone.RIGHT);
        assertEquals(1, battle().bagGrid.getSelected());
        Phone.press(Phone.OK);
        expectBubble("现在不适合使用此物品!");

        Phone.waitForState(20);
        Phone.press(Phone.LEFT);
        hero.hp = 10;
        Phone.press(Phone.OK);
        assertEquals(6, battle().subPhase);
        Phone.press(Phone.OK);
        waitForCommand();
        assertEquals(Math.min(hero.maxHp, 10 + salve.heal + hero.maxHp * salve.healPercent / 100), hero.hp);
        assertEquals(0, bagCount(1));
        assertEquals(1, bag.size());
        win();

        // With 林小禾 down, 还魂丹 brings her back.
        canvas.joinParty(1);
        try {
            fight(new int[] { 1 });
            Unit mate = BattleScreen.heroes[1];
            mate.takeDamage(10000);
            choose(2);
            Phone.press(Phone.OK);
            assertEquals(6, battle().subPhase);
            Phone.press(Phone.OK);
            waitForCommand();
            assertFalse(mate.dead);
            assertTrue(mate.hp > 0);
            assertEquals(0, bagCount(2));
            win();
        } finally {
            canvas.leaveParty(1);
        }
    }

    /** Flight is barred by a boss; otherwise it fails or succeeds by its 20 % roll. */
    @Test
    public void fleeingSucceedsOrFailsAndIsBarredByABoss() {
        toWorld();
        fight(new int[] { 2 });
        choose(4);
        expectBubble("无法逃跑!");
        win();
        Phone.waitForState(5);

        fight(new int[] { 1 });
        int hp = canvas.player.hp;
        BattleScreen.heroes[0].hp = hp - 1;
        boolean fled = false;
        for (int tries = 0; tries < 60 && !fled; tries++) {
            waitForCommand();
            choose(4);
            Phone.waitForState(9);
            String said = Phone.text(canvas.currentDialog);
            fled = "逃跑成功！".equals(said);
            assertTrue(fled || "逃跑失败！".equals(said));
            Phone.press(Phone.OK);
        }
        assertTrue(fled);
        Phone.waitForState(5);
        assertEquals(BattleScreen.resultWin, battle().resultFlag);
        // The battle's HP goes back to the hero.
        assertEquals(hp - 1, canvas.player.hp);
    }

    /** No summons says so; the shop entry opens menu page 11 and returns to the fight. */
    @Test
    public void summonWithoutSummonsAndTheBattleShop() {
        toWorld();
        fight(new int[] { 1 });
        choose(5);
        expectBubble("没有召唤兽可使用！");
        Phone.waitForState(20);
        choose(3);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                if (GameCanvas.sceneState == 8) {
                    assertEquals(11, GameCanvas.gameMenu.pages[0]);
                    Phone.press(Phone.RIGHT_SOFT);
                }
                return GameCanvas.sceneState == 20;
            }
        });
        win();
    }

    /** The result pays exp, silver and drops; a level is gained where the exp reaches. */
    @Test
    public void winningPaysExpSilverAndDropsAndRaisesTheLevel() {
        toWorld();
        Player p = canvas.player;
        MapDef drops = GameCanvas.findDropDef(GameCanvas.findEnemyDef(1).dropTableId);
        short[] itemIds = drops.itemDropIds;
        short[] itemRates = drops.itemDropRates;
        short[] equipIds = drops.equipDropIds;
        short[] equipRates = drops.equipDropRates;
        // Every goods entry drops (100 %), no equipment entry ever does (0 %).
        drops.itemDropIds = new short[] { 1, 1 };
        drops.itemDropRates = new short[] { 100, 100 };
        drops.equipDropIds = new short[500];
        drops.equipDropRates = new short[500];
        for (int i = 0; i < 500; i++) {
            drops.equipDropIds[i] = 1;
        }
        int level = p.level;
        p.exp = p.nextExp - 1;
        int money = GameCanvas.playerStats.money;
        int salves = bagCount(1);
        int equips = GameCanvas.playerStats.bagSlots[1].size();
        try {
            fight(new int[] { 1 });
        } finally {
            drops.itemDropIds = itemIds;
            drops.itemDropRates = itemRates;
            drops.equipDropIds = equipIds;
            drops.equipDropRates = equipRates;
        }
        BattleScreen.heroes[0].hp = 5;
        assertTrue(battle().lootText.indexOf("金疮药 ×2") >= 0);
        int exp = battle().expGained;
        assertTrue(exp >= drops.exp && exp < drops.exp + drops.expRange + 1);
        win();
        assertEquals(level + 1, p.level);
        assertEquals(p.maxHp, p.hp);
        assertFalse(p.leveledUp);
        assertTrue(GameCanvas.playerStats.money >= money + drops.money);
        assertEquals(salves + 2, bagCount(1));
        assertEquals(equips, GameCanvas.playerStats.bagSlots[1].size());
    }

    /** Losing without the defeat flag ends the game on the title. */
    @Test
    public void losingWithoutTheDefeatFlagGoesBackToTheTitle() {
        toWorld();
        fight(new int[] { 1 });
        BattleScreen.monsters[0].sealTurns = 0;
        loseTurn();
        Phone.waitForState(2);
        newGame();
    }

    // ---- rules on single units ----

    static Unit unit() {
        Unit u = new Unit(new Encounter(1, -1, 0), 40, 160, 1);
        u.attackMin = u.attackMax = 20;
        u.power = 2;
        u.attackSpeed = 1;
        u.defense = 5;
        u.critRate = u.dodgeRate = u.stunChance = u.poisonChance = u.instantKillChance = 0;
        u.hp = u.maxHp = 300;
        u.boss = false;
        return u;
    }

    /** An effect animation whose overlays 0-9 last 3..12 ticks. */
    static Animation overlays() {
        Animation a = Animation.load("/action/eff_qun.a2", new Image[5]);
        for (int i = 0; i < a.actions.length; i++) {
            Action act = new Action();
            act.frameCount = 3 + i;
            act.frameIndices = new short[3 + i];
            act.hitFrames = new boolean[3 + i];
            a.actions[i] = act;
        }
        return a;
    }

    @Test
    public void hitsFollowTheDamageMissCritKillPoisonAndSealRules() {
        BattleScreen.effectAnimation = overlays();
        Unit a = unit();
        Unit d = unit();
        // (20 / 2 + 20) * 1 - 5 = 25, held until the turn ends
        a.strike(d);
        assertEquals(25, d.pendingDamage);
        assertEquals(300, d.hp);
        assertEquals(4, d.state);
        d.takeDamage(d.pendingDamage);
        d.clearPendingDamage();
        assertEquals(275, d.hp);

        d.defense = 1000;
        a.strike(d);
        assertEquals(1, d.pendingDamage);
        d.clearPendingDamage();
        d.defense = 5;

        d.dodgeRate = 100;
        a.strike(d);
        assertEquals(0, d.pendingDamage);
        d.dodgeRate = 0;

        a.critRate = 100;
        a.strike(d);
        assertEquals(50, d.pendingDamage);
        d.clearPendingDamage();
        a.critRate = 0;

        a.instantKillChance = 100;
        a.strike(d);
        assertEquals(d.maxHp, d.pendingDamage);
        d.clearPendingDamage();
        d.boss = true;
        a.strike(d);
        assertEquals(25, d.pendingDamage);
        d.clearPendingDamage();
        a.instantKillChance = 0;
        d.boss = false;

        // Poison: three ticks of the attacker's heal range, at least 1.
        a.poisonChance = 100;
        a.poisonMin = a.poisonMax = 4;
        a.strike(d);
        assertEquals(3, d.poisonTurns);
        int hp = d.hp;
        for (int i = 0; i < 4; i++) {
            d.tickPoison();
        }
        assertEquals(hp - 12, d.hp);
        assertEquals(0, d.poisonTurns);
        a.poisonChance = 0;

        // Seal: three turns; its overlay (2) repeats with its own length.
        a.stunChance = 100;
        a.strike(d);
        assertEquals(3, d.sealTurns);
        for (int i = 0; i < 8; i++) {
            d.tickOverlays();
        }
        assertEquals(BattleScreen.effectAnimation.actions[2].frameCount, d.sealFxLength);

        d.takeDamage(10000);
        assertTrue(d.dead);
        assertEquals(0, d.hp);
        assertEquals(5, d.state);
    }

    @Test
    public void spellsHitLivingTargetsAndMayPoisonOrSeal() {
        BattleScreen.effectAnimation = overlays();
        EquipDef skill = new EquipDef();
        skill.kind = 1;
        skill.attack = 30;
        skill.animationId = GameCanvas.skillDefs[0].animationId;
        EffectManager effects = new EffectManager();
        effects.prepare(skill);
        assertNotNull(BattleScreen.bonusAnim);
        Unit caster = unit();
        Unit a = unit();
        Unit b = unit();
        a.magicDefense = 10;
        b.dead = true;
        skill.effectType = 1;
        effects.cast(skill, caster, new Unit[] { a, b });
        // roll 20 + attack 30 - magic defence 10
        assertEquals(40, a.pendingDamage);
        assertEquals(3, a.poisonTurns);
        assertEquals(0, b.pendingDamage);
        assertTrue(effects.active);
        while (effects.active) {
            effects.update();
            effects.cleanup();
        }
        assertTrue(caster.acted);

        skill.effectType = 2;
        a.magicDefense = 1000;
        effects.cast(skill, caster, new Unit[] { a });
        assertEquals(41, a.pendingDamage);
        assertEquals(3, a.sealTurns);

        skill.kind = 3;
        effects.cast(skill, caster, new Unit[] { a });
        assertTrue(caster.pendingUse);
        assertEquals(41, a.pendingDamage);
    }
}
