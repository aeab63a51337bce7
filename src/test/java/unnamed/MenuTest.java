/*
 * Drives the in-game menu by key presses through Phone, on one game started in startNewGame, and
 * checks the game's static state after each step. NAME_ASCENDING runs job1 to job7 in turn. Each
 * test expects the world, state 5, with nothing in front of it, and returns there through
 * closeMenu; job7 instead leaves for the title. Test goods and weapons with ids 91 to 96 go into
 * the bag or the shops and are taken out again, so each test sees their counts start at zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu: game menu, goods, equipment, quests, shops, 吸星大法 and
 * the system page. Each test starts and ends in the world; the last ones leave it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas canvas;
    /**
     * Same object as GameCanvas.gameMenu; SaveTest assigns it too so it can use these helpers.
     */
    static BattleManager menu;
    static Player hero;

    /**
     * Runs once; the left soft key pressed at the title is what starts the new game.
     */
    @BeforeClass
    public static void startNewGame() {
        canvas = Phone.startToTitle();
        menu = GameCanvas.gameMenu;
        newGame();
    }

    static void newGame() {
        Phone.press(Phone.LEFT_SOFT);
        toWorld();
        // Throws if the party is empty or its first member is not a Player.
        hero = (Player) GameCanvas.partyMembers.elementAt(0);
    }

    /** Waits for the world with no message or menu in front of it. */
    static void toWorld() {
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // Each poll that is not yet in the world presses OK to dismiss a message or menu;
                // each press costs 200 ms, and waitFor fails after 20 seconds.
                if (GameCanvas.sceneState != 5) {
                    Phone.press(Phone.OK);
                }
                return GameCanvas.sceneState == 5;
            }
        });
    }

    static int page() {
        // Precondition: the menu is open, so depth is at least 1; at depth 0 the index -1 is out
        // of bounds.
        return menu.pages[menu.depth - 1];
    }

    static String[] rows() {
        return menu.menus[menu.depth - 1].items;
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    static ObjectDef goods(int id, String name, int cost, int heal, boolean onMap) {
        ObjectDef g = new ObjectDef();
        g.id = (short) id;
        g.name = name;
        g.cost = (short) cost;
        g.heal = (short) heal;
        g.usableOnMap = onMap;
        // All six gains are zero; only pill sets one, in the static block below.
        g.statGains = new byte[6];
        g.description = name;
        return g;
    }

    static Item2 weapon(int id, String name, int attack) {
        Item2 e = new Item2();
        e.id = (short) id;
        e.name = name;
        e.attack = (short) attack;
        // Slot 0 is the slot that job3 empties and checks through equipSlots[0].
        e.equipSlot = 0;
        e.description = name;
        return e;
    }

    /** The goods all shops of these tests deal in: two kinds, and a stat pill. */
    static ObjectDef salve = goods(91, "药甲", 10, 30, true);
    static ObjectDef ether = goods(92, "药乙", 30, 0, true);
    static ObjectDef pill = goods(93, "丹丙", 40, 0, true);

    static {
        // Runs after the field initializers above, which come first in text order, so pill is
        // already built.
        pill.statGains[0] = 1;
    }

    /** Opens the game menu and enters entry `entry` (0 goods, 1 equipment, 2 quests, 3 system). */
    static void openEntry(int entry) {
        Phone.press(Phone.LEFT_SOFT);
        // The DOWN presses are sent only once the menu is up (state 8), so none of them reach the
        // world.
        Phone.waitForState(8);
        press(Phone.DOWN, entry);
        Phone.press(Phone.OK);
    }

    static void closeMenu() {
        // Each right soft key backs out one level; state 30 is the 锦囊 page that the pocket shop
        // opens from.
        while (GameCanvas.sceneState == 8 || GameCanvas.sceneState == 30) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        toWorld();
    }

    @Test
    public void job1LeftSoftKeyOpensTheMenuRightSoftKeyCloses() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8);
        assertFalse(menu.finished);
        assertEquals(BattleManager.PAGE_MAIN, page());
        assertEquals("物品", rows()[0]);
        // The menu updates twice a frame: a press held down still moves it by one place.
        Phone.hold(Phone.DOWN, 300);
        assertEquals(1, menu.menus[0].getSelectedIndex());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        assertTrue(menu.finished);
    }

    @Test
    public void job2GoodsHealAMemberAndTheLastOneLeavesTheList() {
        ObjectDef paper = goods(94, "符纸", 5, 0, false);
        GameCanvas.playerStats.addGoods(salve, 2);
        GameCanvas.playerStats.addGoods(paper, 1);
        // With hp 1, a salve's 30 makes 31, so the check is min(31, maxHp) in case maxHp is lower.
        hero.hp = 1;
        // Goods the new game gave come first; the two added here are the last rows.
        int first = GameCanvas.playerStats.bagSlots[0].size() - 2;
        openEntry(0);
        assertEquals(BattleManager.PAGE_GOODS, page());
        press(Phone.DOWN, first);
        Phone.press(Phone.OK);
        assertEquals(GameCanvas.itemUseLabels[0], rows()[0]);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.PAGE_MEMBERS, page());
        Phone.press(Phone.OK);
        assertEquals(Math.min(31, hero.maxHp), hero.hp);
        assertEquals(1, GameCanvas.playerStats.getGoodsCount(salve));
        // The second OK uses the other salve on the same member, and the count drops to zero.
        Phone.press(Phone.OK);
        assertEquals(0, GameCanvas.playerStats.getGoodsCount(salve));
        // The last one used: back on the goods page, which no longer lists it.
        assertEquals(BattleManager.PAGE_GOODS, page());
        // Rows went from first + 2 to first + 1, and 符纸 slid up into the salve's old index.
        assertEquals(first + 1, rows().length);
        assertEquals("符纸 ×1", rows()[first]);
        Phone.press(Phone.OK);
        // OK on 符纸, then on its use action: it is not usable on the map, so the menu shows
        // unusableMsg and keeps the count at 1.
        Phone.press(Phone.OK);
        assertEquals(BattleManager.unusableMsg, menu.message);
        assertEquals(1, GameCanvas.playerStats.getGoodsCount(paper));
        Phone.press(Phone.OK);
        assertNull(menu.message);
        GameCanvas.playerStats.removeGoods(94);
        closeMenu();
    }

    @Test
    public void job3EquipmentPutOnChangeTakeOffMovesTheStats() {
        Item2 sword = weapon(95, "剑甲", 5);
        Item2 blade = weapon(96, "剑乙", 9);
        // Empties the weapon slot so that attack is the baseline with no weapon.
        hero.setSlot(0, null);
        int attack = hero.attack;
        GameCanvas.playerStats.addEquipment(sword, 1);
        GameCanvas.playerStats.addEquipment(blade, 1);
        openEntry(1);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.PAGE_SLOTS, page());
        Phone.press(Phone.OK);
        assertSame(GameCanvas.equipOptions, menu.actions);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.PAGE_PICK, page());
        // The pick page's first row is the sword, which was added first: attack goes up by its 5
        // and it leaves the bag.
        Phone.press(Phone.OK);
        assertSame(sword, hero.equipSlots[0]);
        assertEquals(attack + 5, hero.attack);
        assertEquals(0, GameCanvas.playerStats.getItemCount(sword));

        Phone.press(Phone.OK);
        assertSame(GameCanvas.equipActionItems[0], menu.actions);
        Phone.press(Phone.OK);
        // With the sword out of the bag, the first row is now the blade: attack is the base plus 9
        // and the sword returns to the bag.
        Phone.press(Phone.OK);
        assertSame(blade, hero.equipSlots[0]);
        assertEquals(attack + 9, hero.attack);
        assertEquals(1, GameCanvas.playerStats.getItemCount(sword));

        Phone.press(Phone.OK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertNull(hero.equipSlots[0]);
        assertEquals(attack, hero.attack);
        assertEquals(1, GameCanvas.playerStats.getItemCount(blade));
        GameCanvas.playerStats.addEquipment(sword, -1);
        GameCanvas.playerStats.addEquipment(blade, -1);
        closeMenu();
    }

    @Test
    public void job4QuestsListTheAcceptedOnesWithTheirState() {
        // Cleared so that only the three quests built here are listed.
        GameCanvas.activeQuests.removeAllElements();
        String[] names = { "甲任务", "乙任务", "丙任务" };
        for (int i = 0; i < 3; i++) {
            Item q = new Item();
            q.id = (short) (90 + i);
            q.name = names[i];
            q.description = names[i] + "说明";
            ActorSlot slot = canvas.getOrCreateTaskEntry(q);
            slot.state = (byte) i;
        }
        openEntry(2);
        assertEquals(BattleManager.PAGE_QUESTS, page());
        // The state-0 quest is not listed, and the other two come in the reverse of creation
        // order.
        assertEquals(2, rows().length);
        assertEquals("丙任务 已完成", rows()[0]);
        assertEquals("乙任务 进行中", rows()[1]);
        assertEquals("丙任务说明", menu.infoText);
        GameCanvas.activeQuests.removeAllElements();
        closeMenu();
    }

    @Test
    public void job5ShopsSellForSilverAndRefuseWhenItIsShort() {
        // Every shop's catalog now holds only the three test goods: salve at 10, ether at 30 and
        // pill at 40 silver.
        GameCanvas.goodsDefs = new ObjectDef[] { salve, ether, pill };
        GameCanvas.playerStats.money = 100;
        // A script's shop (commands 122 and 109): its stock only.
        canvas.addItemToShop(91, 5);
        canvas.addItemToShop(92, 1);
        canvas.openMenuPage((byte) 20);
        Phone.waitForState(8);
        assertEquals(BattleManager.PAGE_SHOP, page());
        assertEquals(2, rows().length);
        buyRow(0);
        buyRow(1);
        // 100 - 10 for a salve - 30 for the ether = 60; the ether's only stock is sold, so its row
        // is gone.
        assertEquals(60, GameCanvas.playerStats.money);
        assertEquals(1, rows().length);
        // 5 silver is below the salve's 10, so the next purchase is refused and neither the money
        // nor the count changes.
        GameCanvas.playerStats.money = 5;
        Phone.press(Phone.OK);
        assertEquals(BattleManager.noSilverMsg, menu.message);
        Phone.press(Phone.OK);
        assertEquals(5, GameCanvas.playerStats.money);
        assertEquals(1, GameCanvas.playerStats.getGoodsCount(salve));
        closeMenu();

        // The battle shop, opened as BattleScreen's command 3 opens it: no stat pill.
        GameCanvas.playerStats.money = 100;
        menu.showPage(11, true);
        // Records the state to return to and sets 8 directly, without waiting for a key.
        GameCanvas.menuReturnState = GameCanvas.sceneState;
        GameCanvas.sceneState = 8;
        assertEquals(2, rows().length);
        buyRow(0);
        buyRow(1);
        assertEquals(60, GameCanvas.playerStats.money);
        closeMenu();

        // The 随身商店 behind the 锦囊 (right soft key in the world).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8);
        assertEquals(BattleManager.PAGE_POCKET_SHOP, page());
        // Five rows; rows 2 and 4 buy a salve and the pill: 60 - 10 - 40 = 10, and the salve count
        // goes from 2 to 3.
        assertEquals(5, rows().length);
        buyRow(2);
        buyRow(4);
        assertEquals(10, GameCanvas.playerStats.money);
        assertEquals(3, GameCanvas.playerStats.getGoodsCount(salve));
        assertEquals(1, GameCanvas.playerStats.getGoodsCount(pill));
        GameCanvas.playerStats.removeGoods(91);
        GameCanvas.playerStats.removeGoods(92);
        GameCanvas.playerStats.removeGoods(93);
        closeMenu();
    }

    /** Moves to row i, buys one and dismisses the message. */
    static void buyRow(int i) {
        while (menu.menus[menu.depth - 1].getSelectedIndex() != i) {
            Phone.press(Phone.DOWN);
        }
        int money = GameCanvas.playerStats.money;
        Phone.press(Phone.OK);
        assertEquals(BattleManager.boughtMsg, menu.message);
        assertTrue(GameCanvas.playerStats.money < money);
        Phone.press(Phone.OK);
    }

    static void openPocketShop() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8);
    }

    /** A roaming monster of the map, put on screen out of the player's reach. */
    static Monster monsterOnScreen() {
        for (int i = 0; i < GameCanvas.allSprites.size(); i++) {
            Sprite s = (Sprite) GameCanvas.allSprites.elementAt(i);
            if (s.type == 3 && !s.removed) {
                final Monster m = (Monster) s;
                m.controlled = true;
                // Offsets of 200 and 280 from the camera fall inside the 240 x 320 screen that
                // Phone.start sets up.
                m.x = GameCanvas.cameraX + 200;
                m.y = GameCanvas.cameraY + 280;
                // Returns only once the monster is in the draw list, that is, on screen.
                Phone.waitFor(new Phone.Check() {
                    public boolean holds() {
                        return GameCanvas.drawables.contains(m);
                    }
                });
                return m;
            }
        }
        throw new AssertionError("no monster on the map");
    }

    @Test
    public void job6SuckStarOnceThenTheJinnangMessageAndTheUnpaidPurchase() {
        assertFalse(canvas.autoBattle);
        Monster monster = monsterOnScreen();
        int money = GameCanvas.playerStats.money;
        openPocketShop();
        // The pocket shop's first row is the 吸星大法 art; OK closes the menu and runs it on the
        // monster on screen.
        assertEquals(GameCanvas.suckStarArtName, rows()[0]);
        Phone.press(Phone.OK);
        assertTrue(menu.finished);
        Phone.waitForState(5);
        assertTrue(monster.removed);
        assertTrue(GameCanvas.playerStats.money > money);
        assertTrue(canvas.autoBattle);

        openPocketShop();
        // A second use of the art is refused with unlimitedSuckStarMsg.
        Phone.press(Phone.OK);
        assertEquals(GameCanvas.unlimitedSuckStarMsg, menu.message);
        Phone.press(Phone.OK);
        Phone.press(Phone.DOWN);
        // The second row is the purchase; with Billing.paid false, the game records an order,
        // shows featureNotOpenMsg and stays locked.
        Phone.press(Phone.OK);
        assertEquals(GameCanvas.featureNotOpenMsg, menu.message);
        assertFalse(GameCanvas.unlocked);
        assertEquals("131/013/Z600/吸星大法", Billing.lastOrder);
        Phone.press(Phone.OK);
        closeMenu();
    }

    @Test
    public void job6bBoughtUnlimitedUseRunsAgainAndASecondPurchaseIsRefused() {
        // NAME_ASCENDING runs this after job6SuckStar because 'S' sorts before 'b', so the art has
        // already been used once.
        Billing.paid = true;
        try {
            Monster monster = monsterOnScreen();
            openPocketShop();
            Phone.press(Phone.DOWN);
            Phone.press(Phone.OK);
            assertTrue(GameCanvas.unlocked);
            assertEquals(BattleManager.boughtMsg, menu.message);
            Phone.press(Phone.OK);
            Phone.press(Phone.OK);
            assertEquals(GameCanvas.featureBoughtMsg, menu.message);
            Phone.press(Phone.OK);
            Phone.press(Phone.UP);
            // Back on the first row, the unlocked art runs again and removes the monster.
            Phone.press(Phone.OK);
            assertTrue(menu.finished);
            toWorld();
            assertTrue(monster.removed);
        } finally {
            // The purchase is kept in the settings record: take it back for later runs.
            Billing.paid = false;
            GameCanvas.unlocked = false;
            canvas.saveRecord();
        }
    }

    @Test
    public void job7SettingsSavedTitleAndQuitPrompt() {
        openEntry(3);
        assertEquals(BattleManager.PAGE_SYSTEM, page());
        press(Phone.DOWN, 2);
        Phone.press(Phone.OK);
        assertEquals(BattleManager.PAGE_SETTINGS, page());
        canvas.volume = 40;
        Phone.press(Phone.RIGHT);
        assertEquals(60, canvas.volume);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(BattleManager.PAGE_SYSTEM, page());
        // Zeroed, then reloaded from the store: 60 comes back, so leaving the settings page saved
        // it.
        canvas.volume = 0;
        canvas.loadRecord();
        assertEquals(60, canvas.volume);

        // 退出游戏: the in-game prompt; its left soft key goes back to the system page.
        press(Phone.DOWN, 2);
        Phone.press(Phone.OK);
        Phone.waitForState(19);
        // 98 here, against 99 at the title's prompt in ExitTest.
        assertEquals(98, canvas.dialogResult);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8);
        assertEquals(BattleManager.PAGE_SYSTEM, page());

        // 回主菜单: the title.
        press(Phone.DOWN, 3);
        Phone.press(Phone.OK);
        Phone.waitForState(2);
        assertTrue(menu.finished);
        assertNull(canvas.player);
    }
}
