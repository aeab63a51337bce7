package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalsavel.client.DoMidlet;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world: 开始游戏 into the village of the data set (start.s), walking, talking,
 * choices, quests, rewards, the 神马, the slot machine, pictures, cut-scene skip, level advice
 * and the merchant's shop, played with the keys on one new game. Each test leaves
 * the hero in the world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameCanvas canvas;
    /** The states painted from 开始游戏 to the first bubble, its text and the state behind it. */
    static String statesSeen = "";
    static String welcome;
    static int behindWelcome;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.startToTitle();
        assertEquals(0, canvas.selectedIndex);
        Phone.recordPaints();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(9);
        Phone.pause(200);
        statesSeen = Phone.painted.toString();
        welcome = said();
        behindWelcome = canvas.bubbleReturnState;
        Phone.press(Phone.OK);
        toWorld();
        // The two roaming monsters are held still (random battles are BattleTest's).
        for (int i = 0; i < GameCanvas.allSprites.size(); i++) {
            Sprite s = (Sprite) GameCanvas.allSprites.elementAt(i);
            if (s.type == 3) {
                ((Monster) s).inactive = true;
            }
        }
    }

    /** Whatever a failed test left open is closed, so the next one starts in the world. */
    @After
    public void backToWorld() {
        for (int i = 0; i < 40 && !idle(); i++) {
            int s = GameCanvas.sceneState;
            if (s == 5) {
                Phone.pause(200);
            } else {
                Phone.press(s == 10 ? Phone.RIGHT_SOFT : s == 9 && canvas.hasIcon ? '0' : Phone.OK);
            }
        }
        assertTrue("stuck in state " + GameCanvas.sceneState, idle());
    }

    static boolean idle() {
        return GameCanvas.sceneState == 5 && canvas.getState() == GameCanvas.SCRIPT_IDLE;
    }

    static void toWorld() {
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return idle();
            }
        });
    }

    /** The text of the bubble on screen (its lines joined), or null. */
    static String said() {
        BattlePanel panel = canvas.currentDialog;
        return panel == null ? null : Phone.text(panel);
    }

    /** Waits for the bubble that says text (line breaks left out), then closes it with key. */
    static void bubble(String text, int key) {
        final String expected = text.replace("\n", "");
        try {
            Phone.waitFor(new Phone.Check() {
                public boolean holds() {
                    return GameCanvas.sceneState == 9 && expected.equals(said());
                }
            });
        } catch (AssertionError e) {
            assertEquals("bubble in state " + GameCanvas.sceneState, expected, said());
        }
        Phone.press(key);
    }

    static void bubble(String text) {
        bubble(text, Phone.OK);
    }

    /**
     * Puts the hero at (x, y) facing dir: set-up only, never the thing under test. Only the
     * sprites in view can be talked to, so this waits until the camera has caught up.
     */
    static void place(int x, int y, int dir) {
        toWorld();
        canvas.player.setPos(x, y);
        canvas.player.setFacing((byte) dir);
        Phone.waitFor(cameraOnHero());
        Phone.pause(100);
    }

    /** Stands below the NPC whose box is at (x, y), facing it, and presses OK. */
    static void talkTo(int x, int y) {
        place(x, y + 20, 0);
        Phone.press(Phone.OK);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.sceneState != 5;
            }
        });
    }

    /** Talks to the NPC and picks entry of its menu (state 13). */
    static void choose(int x, int y, int entry) {
        talkTo(x, y);
        Phone.waitForState(13);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(entry, canvas.choiceList.getSelectedIndex());
        Phone.press(Phone.OK);
    }

    /** Holds a key down until check holds (the direction keys repeat while held). */
    static void hold(int key, Phone.Check check) {
        DoMidlet.canvas.keyPressed(key);
        try {
            Phone.waitFor(check);
        } finally {
            DoMidlet.canvas.keyReleased(key);
        }
    }

    /** Holds a key until the hero stops moving; returns his position {x, y}. */
    static int[] holdUntilStopped(int key) {
        final Player p = canvas.player;
        final int[] at = { -1, -1 };
        hold(key, new Phone.Check() {
            public boolean holds() {
                boolean still = p.x == at[0] && p.y == at[1];
                at[0] = p.x;
                at[1] = p.y;
                Phone.pause(300);
                return still;
            }
        });
        return at;
    }

    static Phone.Check cameraOnHero() {
        return new Phone.Check() {
            public boolean holds() {
                Player p = canvas.player;
                int x = Math.max(0, Math.min(GameCanvas.gameMap.width - 240, p.x + p.width / 2 - 120));
                int y = Math.max(0, Math.min(GameCanvas.gameMap.height - 320, p.y + p.height / 2 - 160));
                return GameCanvas.cameraX == x && GameCanvas.cameraY == y;
            }
        };
    }

    /** The screen was painted in state since Phone.painted had length mark. */
    static void assertPainted(int state, int mark) {
        String since = Phone.painted.substring(mark) + " ";
        assertTrue(since, since.indexOf(" " + state + " ") >= 0);
    }

    static int money() {
        return GameCanvas.playerStats.money;
    }

    static int goods(int id) {
        return GameCanvas.playerStats.getGoodsCount(GameCanvas.findGoodsDef(id));
    }

    static int equipment(int id) {
        return GameCanvas.playerStats.getItemCount(GameCanvas.findEquipDef(id));
    }

    /** 开始游戏 shows the loading screen, then the village with the hero, HUD and NPCs. */
    @Test
    public void j01_startGameLoadsTheVillage() {
        // The screen shows the title, the loading screen, then the welcome bubble over the world.
        // FAILS (code bug): the loading screen is never painted. run() loads start.s and
        // `continue`s without a repaint; the script enters state 4 (chapter), loads the map and
        // pauses; the next pass's updateFrame (case STATE_LOADING) resumes it at once, up to
        // the welcome bubble, before that pass repaints. Fix: resume there only when
        // ++actionIndex > 1 (loadChapter resets it), so one frame shows the loading screen.
        assertEquals("2 4 9", statesSeen);
        assertEquals(5, behindWelcome);
        assertEquals("青石村", canvas.caption);
        assertEquals("方向键或2/4/6/8行走，面对村民按确定键交谈。", welcome);
        assertEquals(5, GameCanvas.sceneState);
        assertEquals("village", canvas.mapName);
        assertEquals(720, GameCanvas.gameMap.width);
        assertSame(canvas.player, GameCanvas.allSprites.elementAt(0));
        assertEquals(120, canvas.player.x);
        assertEquals(124, canvas.player.y);
        assertNotNull(canvas.menuImage);
        assertNotNull(canvas.bagImage);
        assertNotNull(canvas.key7Image);
        String[] scripts = { "talk", "choice", "quest", "level", "fight", "gifts", "fly", "bet",
                "picture", "cutscene", "shop" };
        Vector npcs = new Vector();
        for (int i = 0; i < GameCanvas.allSprites.size(); i++) {
            Sprite s = (Sprite) GameCanvas.allSprites.elementAt(i);
            if (s.type == 1) {
                npcs.addElement(s);
            }
        }
        assertEquals(11, npcs.size());
        for (int i = 0; i < 11; i++) {
            Monster npc = (Monster) npcs.elementAt(i);
            assertEquals(i < 10 ? 192 + i % 5 * 72 : 48, npc.x);
            assertEquals(i < 5 ? 100 : 220, npc.y);
            assertEquals(scripts[i], npc.script);
        }
    }

    /** Arrows and 2/4/6/8 step the hero, walls stop him, the camera follows, a cell runs. */
    @Test
    public void j02_walkingStepsStopsAtWallsMovesTheCameraAndStepsOnACell() {
        place(120, 124, 1);
        Player p = canvas.player;
        int step = p.stepSize;
        // key, dx, dy, facing
        int[][] keys = { { Phone.RIGHT, 1, 0, 3 }, { Phone.DOWN, 0, 1, 1 }, { Phone.LEFT, -1, 0, 2 },
                { Phone.UP, 0, -1, 0 }, { '6', 1, 0, 3 }, { '8', 0, 1, 1 }, { '4', -1, 0, 2 },
                { '2', 0, -1, 0 } };
        for (int i = 0; i < keys.length; i++) {
            int x = p.x;
            int y = p.y;
            Phone.press(keys[i][0]);
            assertEquals("key " + keys[i][0], x + keys[i][1] * step, p.x);
            assertEquals("key " + keys[i][0], y + keys[i][2] * step, p.y);
            assertEquals(keys[i][3], p.direction);
        }
        // The camera keeps up with him: walking 15 tiles east, he stays on the screen.
        place(120, 180, 3);
        hold(Phone.RIGHT, new Phone.Check() {
            public boolean holds() {
                return canvas.player.x >= 480;
            }
        });
        assertTrue(p.x + p.width - GameCanvas.cameraX <= 240);
        // The map's border tiles (24 px) stop him.
        assertEquals(24, holdUntilStopped(Phone.LEFT)[0]);
        assertEquals(24, holdUntilStopped(Phone.UP)[1]);
        Phone.waitFor(cameraOnHero());
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);

        // Walking down column 5 reaches cell (5,16): its script stops him and speaks.
        place(120, 124, 1);
        hold(Phone.DOWN, new Phone.Check() {
            public boolean holds() {
                return GameCanvas.sceneState == 9;
            }
        });
        assertEquals(120, p.x);
        assertEquals(16, (p.y + p.height / 2) / 24);
        bubble("你踩到了一块奇怪的石板。");
        toWorld();
        Phone.waitFor(cameraOnHero());
        assertTrue(GameCanvas.cameraY > 0);
    }

    /** OK on a facing NPC runs its script: bubbles, portrait pages, a dialog; hints need 0. */
    @Test
    public void j03_talkingShowsBubblesAndPortraitDialogue() {
        int mark = Phone.painted.length();
        talkTo(192, 100);
        bubble("村长：年轻人，你来啦。", Phone.RIGHT_SOFT);
        Phone.waitForState(7);
        assertEquals("村长", canvas.speakerName);
        assertEquals(2, canvas.textPager.lineCount());
        assertFalse(canvas.revealDone);
        // The first press reveals the page, the second (OK or DOWN) turns it.
        Phone.press(Phone.OK);
        assertTrue(canvas.revealDone);
        assertEquals(7, GameCanvas.sceneState);
        Phone.press(Phone.DOWN);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return "石小川".equals(canvas.speakerName) && GameCanvas.sceneState == 7;
            }
        });
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        bubble("（村长点了点头）");
        toWorld();
        assertPainted(7, mark);

        // A hint bubble (with the key icon) ignores OK and closes with key 0.
        canvas.showBubble("提示：按0键关闭", (byte) 0, (byte) 0, true);
        Phone.press(Phone.OK);
        assertEquals("提示：按0键关闭", said());
        bubble("提示：按0键关闭", '0');
        assertEquals(5, GameCanvas.sceneState);
    }

    /** Up/down/OK pick an answer and the script branches on lastchoice; RSK cancels. */
    @Test
    public void j04_choiceBranchesOnTheAnswerAndCanBeCancelled() {
        talkTo(264, 100);
        Phone.waitForState(13);
        assertEquals(3, canvas.choiceList.getItemCount());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, canvas.choiceList.getSelectedIndex());
        Phone.press(Phone.OK);
        bubble("西边是一片湖。");
        assertEquals(1, ScriptRunner.getVar("lastchoice"));

        talkTo(264, 100);
        Phone.waitForState(13);
        Phone.press(Phone.RIGHT_SOFT);
        bubble("那就留下吧。");
        assertEquals(-1, ScriptRunner.getVar("lastchoice"));
    }

    /** Refusing adds nothing, accepting adds the quest, 7 shows its hint, then completion. */
    @Test
    public void j05_questIsOfferedAcceptedHintedAndCompleted() {
        // With no quest yet, key 7 shows nothing, and the game loop throws nothing.
        place(336, 120, 0);
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            Phone.press('7');
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
        assertEquals(5, GameCanvas.sceneState);
        assertNull(canvas.currentDialog);
        talkTo(336, 100);
        Phone.waitForState(12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        bubble("那你改主意了再来找我。");
        assertEquals(0, GameCanvas.activeQuests.size());

        talkTo(336, 100);
        Phone.waitForState(12);
        Phone.press(Phone.OK);
        bubble("去东边找将军，打败蛇妖吧。按7键可查看任务。");
        toWorld();
        assertEquals(1, GameCanvas.activeQuests.size());
        assertEquals(1, canvas.getQuestState(1));

        Phone.press('7');
        bubble(GameCanvas.findQuestDef(1).finishText);

        // The boss fight itself is BattleTest's (scripted battle); its win script sets boss.
        toWorld();
        ScriptRunner.setVar("boss", 1);
        int silver = money();
        int salves = goods(1);
        int exp = canvas.player.exp;
        talkTo(336, 100);
        bubble("完成任务：初出茅庐");
        bubble(GameCanvas.gainText + "金疮药 × 2");
        bubble(GameCanvas.gainText + "100银两");
        bubble("石小川" + GameCanvas.expGainText + "50");
        toWorld();
        assertEquals(2, canvas.getQuestState(1));
        assertEquals(silver + 100, money());
        assertEquals(salves + 2, goods(1));
        assertEquals(exp + 50, canvas.player.exp);
    }

    /** Goods, equipment, silver, skills, exp and level, party, divine item, take-away. */
    @Test
    public void j06_rewardsAndLossesShowTheirNotices() {
        Player p = canvas.player;
        int salves = goods(1);
        int elixirs = goods(2);
        choose(192, 220, 0);
        bubble(GameCanvas.gainText + "金疮药 × 3");
        bubble(GameCanvas.gainText + "还魂丹 × 1");
        toWorld();
        assertEquals(salves + 3, goods(1));
        assertEquals(elixirs + 1, goods(2));

        int sword = equipment(1);
        int armour = equipment(2);
        choose(192, 220, 1);
        bubble(GameCanvas.gainText + GameCanvas.findEquipDef(1).name + "  × 1");
        bubble(GameCanvas.gainText + GameCanvas.findEquipDef(2).name + "  × 1");
        toWorld();
        assertEquals(sword + 1, equipment(1));
        assertEquals(armour + 1, equipment(2));

        int silver = money();
        choose(192, 220, 2);
        bubble(GameCanvas.gainText + "200银两");
        assertEquals(silver + 200, money());

        EquipDef skill = GameCanvas.findSkillDef(2);
        choose(192, 220, 3);
        bubble("石小川" + GameCanvas.skillLearnPrefix + skill.name);
        assertTrue(p.skills.contains(skill));
        // A skill id with no definition is learnt or forgotten with no bubble.
        canvas.learnSkill(0, 99, true);
        canvas.forgetSkill(0, 99, true);
        assertNull(canvas.currentDialog);

        int exp = p.exp;
        choose(192, 220, 4);
        bubble("石小川" + GameCanvas.expGainText + "100");
        bubble("石小川" + GameCanvas.levelUpText + "5");
        assertEquals(exp + 100, p.exp);
        assertEquals(5, p.level);

        choose(192, 220, 5);
        bubble("林小禾加入了队伍。");
        assertEquals(2, GameCanvas.partyMembers.size());
        // Leaving, she hands back what she wears.
        Player mate = (Player) GameCanvas.partyMembers.elementAt(1);
        mate.equipInSlot(GameCanvas.findEquipDef(1));
        sword = equipment(1);
        choose(192, 220, 5);
        bubble("林小禾离开了队伍。");
        assertEquals(1, GameCanvas.partyMembers.size());
        assertEquals(sword + 1, equipment(1));
        assertNull(mate.equipSlots[GameCanvas.findEquipDef(1).equipSlot]);

        // The divine-item box (state 37) shows the item and closes with OK.
        int mark = Phone.painted.length();
        choose(192, 220, 6);
        Phone.waitForState(37);
        assertEquals(GameCanvas.findEquipDef(1).name, canvas.boxTitle);
        assertNotNull(GameCanvas.currentScene);
        Phone.press(Phone.OK);
        toWorld();
        assertNull(GameCanvas.currentScene);
        assertPainted(37, mark);

        salves = goods(1);
        sword = equipment(1);
        silver = money();
        choose(192, 220, 7);
        bubble(GameCanvas.lossPrefix + "金疮药 × 1");
        bubble(GameCanvas.lossPrefix + GameCanvas.findEquipDef(1).name + "  × 1");
        bubble(GameCanvas.lossPrefix + "50银两");
        bubble("石小川" + GameCanvas.removeSkillLabel + skill.name);
        toWorld();
        assertEquals(salves - 1, goods(1));
        assertEquals(sword - 1, equipment(1));
        assertEquals(silver - 50, money());
        assertFalse(p.skills.contains(skill));
    }

    /** Key 1 does nothing until fly.s; then it mounts and dismounts, refused where barred. */
    @Test
    public void j07_flyMountsAndDismountsAndIsRefusedWhereBarred() {
        Player p = canvas.player;
        place(264, 300, 1);
        Phone.press('1');
        assertFalse(p.flying);
        assertEquals(0, GameCanvas.difficulty);

        talkTo(264, 220);
        bubble("神马已可用：按1键上马或下马。东边的房子附近不能起飞。");
        toWorld();
        assertEquals(1, GameCanvas.difficulty);
        Phone.press('1');
        assertTrue(p.flying);
        assertEquals(1, ScriptRunner.getVar("fly"));
        // In the air he crosses the border tiles and stops only at the map's edge, where he
        // cannot land.
        int y = holdUntilStopped(Phone.UP)[1];
        assertTrue("stopped at " + y, y > 0 && y < 24);
        Phone.press('1');
        assertTrue(p.flying);
        assertTrue(canvas.messages.contains("此处不能降落"));
        hold(Phone.DOWN, new Phone.Check() {
            public boolean holds() {
                return canvas.player.y >= 60;
            }
        });
        Phone.press('1');
        assertFalse(p.flying);
        assertEquals(0, ScriptRunner.getVar("fly"));

        // Column 22 runs nofly.s: key 1 is refused there; column 21 (flyok.s) allows it again.
        place(470, 300, 3);
        hold(Phone.RIGHT, new Phone.Check() {
            public boolean holds() {
                return (canvas.player.x + 12) / 24 == 22;
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !canvas.flyAllowed;
            }
        });
        toWorld();
        Phone.press('1');
        assertFalse(p.flying);
        assertTrue(canvas.messages.contains("当前场景不可以飞行"));
        hold(Phone.LEFT, new Phone.Check() {
            public boolean holds() {
                return (canvas.player.x + 12) / 24 == 20;
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return canvas.flyAllowed;
            }
        });
        toWorld();
        Phone.press('1');
        assertTrue(p.flying);
        Phone.press('1');
        assertFalse(p.flying);
    }

    /** OK spins; all different / two alike / all alike goes to lastBet, the script pays. */
    @Test
    public void j08_slotMachinePaysByTheResult() {
        int silver = money();
        int mark = Phone.painted.length();
        talkTo(336, 220);
        bubble(GameCanvas.lossPrefix + "10银两");
        Phone.waitForState(22);
        assertEquals(0, GameCanvas.betPhase);
        Phone.press(Phone.OK);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.betPhase == 2;
            }
        });
        int result = ScriptRunner.getVar("lastBet");
        int distinct = 0;
        for (int i = 0; i < 3; i++) {
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                seen |= GameCanvas.betAnim.images[i + 1] == GameCanvas.betAnim.images[j + 1];
            }
            distinct += seen ? 0 : 1;
        }
        assertEquals(3 - result, distinct);
        Phone.press(Phone.OK);
        int[] pays = { 0, 20, 100 };
        if (result == 0) {
            bubble("什么都没中。");
        } else {
            bubble(GameCanvas.gainText + pays[result] + "银两");
        }
        assertEquals(silver - 10 + pays[result], money());
        assertPainted(22, mark);
    }

    /** A full-screen picture or a ball popup (state 10); only RSK closes it. */
    @Test
    public void j09_picturesShowUntilTheRightSoftKey() {
        int mark = Phone.painted.length();
        choose(408, 220, 0);
        Phone.waitForState(10);
        assertNotNull(canvas.introImage);
        assertEquals(2, canvas.introSpeed);
        Phone.press(Phone.OK);
        assertEquals(10, GameCanvas.sceneState);
        Phone.press(Phone.RIGHT_SOFT);
        toWorld();
        assertNull(canvas.introImage);
        assertPainted(10, mark);

        choose(408, 220, 1);
        Phone.waitForState(10);
        assertNotNull(canvas.introImage);
        assertEquals("你得到了一颗宝珠。", Phone.text(canvas.textBox));
        Phone.press(Phone.RIGHT_SOFT);
        toWorld();
        assertNull(canvas.introImage);
        assertNull(canvas.textBox);
    }

    /** While 返回 shows, RSK leaves the cut-scene for skip.s. */
    @Test
    public void j10_rightSoftKeySkipsTheCutScene() {
        talkTo(480, 220);
        Phone.waitForState(9);
        assertEquals("很久很久以前……", said());
        assertEquals("skip", canvas.pendingScriptPath);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(canvas.pendingScriptPath);
        // The bubble on screen stays; skip.s speaks next instead of the rest of the scene.
        bubble("很久很久以前……");
        bubble("跳过了剧情。");
    }

    /** Reaching level 20 shows the level-20 advice once the world runs again. */
    @Test
    public void j11_levelTwentyShowsItsAdvice() {
        talkTo(408, 100);
        bubble("石小川" + GameCanvas.levelUpText + "20");
        bubble(GameCanvas.levelUpMessages[1]);
        assertEquals(20, canvas.player.level);
        assertEquals(3, canvas.player.milestone);
    }

    /** The merchant's shop sells its two goods for silver and refuses when it is short. */
    @Test
    public void j12_merchantSellsForSilverAndRefusesWhenItIsShort() {
        GameCanvas.playerStats.money = 55;
        int salves = goods(1);
        int elixirs = goods(2);
        talkTo(48, 220);
        bubble("商人：看看我的货吧。");
        Phone.waitForState(8);
        BattleManager shop = GameCanvas.gameMenu;
        assertEquals(BattleManager.PAGE_SHOP, shop.pages[shop.depth - 1]);
        String[] rows = shop.menus[shop.depth - 1].items;
        assertEquals("金疮药 10", rows[0]);
        assertEquals("还魂丹 50 ×1", rows[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.boughtMsg, shop.message);
        Phone.press(Phone.OK);
        assertEquals(5, money());
        assertEquals(elixirs + 1, goods(2));
        // The one 还魂丹 is sold; 5 silver does not reach the 金疮药's 10.
        assertEquals(1, shop.menus[shop.depth - 1].items.length);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.noSilverMsg, shop.message);
        Phone.press(Phone.OK);
        assertEquals(5, money());
        assertEquals(salves, goods(1));
        // Back leaves the shop for the game menu, then the world.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(BattleManager.PAGE_MAIN, shop.pages[shop.depth - 1]);
        Phone.press(Phone.RIGHT_SOFT);
        toWorld();
    }
}
