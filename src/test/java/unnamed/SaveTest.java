package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalsavel.client.DoMidlet;

import java.util.Calendar;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save (记录), continue (继续游戏), load in play (读取) and the settings record.
 * Each test saves, changes or drops the state, loads, and compares what came back with what was
 * saved. MicroEmulator's headless device keeps record stores in memory, so a restart of the phone
 * cannot be made inside one JVM: it is emulated by going back to the title (回主菜单) and
 * clearing the game's in-memory state before continuing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static GameCanvas canvas;
    static BattleManager menu;

    @BeforeClass
    public static void playAWhile() {
        canvas = Phone.startToTitle();
        menu = GameCanvas.gameMenu;
        MenuTest.menu = menu;
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.toWorld();
        // The gifts NPC at (192,220): goods, equipment, silver, a skill, level 5, a companion.
        for (int choice = 0; choice < 6; choice++) {
            talk(192, 196, 1, choice);
        }
        // quest.s at (336,100): accept quest 1; the fly NPC at (264,220) allows the 神马.
        talk(336, 124, 0, -1);
        talk(264, 196, 1, -1);
        canvas.acceptTask(GameCanvas.findQuestDef(2));
        Player hero = canvas.player;
        Item2 sword = ((EquipStack) GameCanvas.playerStats.bagSlots[1].elementAt(0)).equipment;
        hero.equipInSlot(sword);
        GameCanvas.playerStats.addEquipment(sword, -1);
        canvas.setMemberCultivation(0, 0, false);
        canvas.addSpirit(30);
        hero.attackBonus += 3;
        hero.luckBonus += 2;
        hero.refreshStats();
        hero.hp = hero.maxHp - 5;
        canvas.setPlayerName(hero.roleId, "小侠");
        ScriptRunner.setVar("boss", 1);
        walk(Phone.RIGHT, 500);
        walk(Phone.DOWN, 300);
        Phone.press('1');
        assertTrue(hero.mounted);
    }

    /** Stands at (x,y) facing dir, talks with OK, picks menu row `choice` (-1: no menu) and OKs. */
    static void talk(int x, int y, int dir, int choice) {
        canvas.player.setPos(x, y);
        canvas.player.setFacing((byte) dir);
        // The camera catches up and the sprites on screen are listed again, as after a walk.
        settle();
        Phone.press(Phone.OK);
        if (choice >= 0) {
            Phone.waitForState(13);
            MenuTest.press(Phone.DOWN, choice);
        }
        Phone.press(Phone.OK);
        MenuTest.toWorld();
    }

    /** Holds a direction key for ms. */
    static void walk(int key, long ms) {
        DoMidlet.canvas.keyPressed(key);
        Phone.pause(ms);
        DoMidlet.canvas.keyReleased(key);
        Phone.pause(200);
    }

    /** Everything saveGame writes (and what it should write), as text. */
    static String state() {
        StringBuffer b = new StringBuffer();
        Player p = canvas.player;
        b.append(canvas.mapName).append(' ').append(canvas.caption).append(" at ").append(p.x).append(',')
                .append(p.y).append(" dir ").append(p.direction).append(" camera ").append(GameCanvas.cameraX)
                .append(',').append(GameCanvas.cameraY).append(" fly ").append(p.mounted).append(p.flying)
                .append(ScriptRunner.getVar("fly")).append(" badge ").append(canvas.flying).append(" difficulty ")
                .append(GameCanvas.difficulty).append(" auto ").append(GameCanvas.autoMode).append(canvas.autoBattle)
                .append(canvas.extraValue).append('\n');
        members(b, "party", GameCanvas.partyMembers);
        members(b, "bench", GameCanvas.benchedMembers);
        PlayerStats s = GameCanvas.playerStats;
        b.append("silver ").append(s.money).append(" steps ").append(s.playTime).append(" 元神 ").append(s.spirit)
                .append(" goods");
        for (int i = 0; i < s.bagSlots[0].size(); i++) {
            GoodsStack g = (GoodsStack) s.bagSlots[0].elementAt(i);
            b.append(' ').append(g.goods.name).append('×').append(g.count);
        }
        b.append(" equipment");
        for (int i = 0; i < s.bagSlots[1].size(); i++) {
            EquipStack e = (EquipStack) s.bagSlots[1].elementAt(i);
            b.append(' ').append(e.equipment.name).append('×').append(e.count);
        }
        b.append("\nquests");
        for (int i = 0; i < GameCanvas.activeQuests.size(); i++) {
            ActorSlot q = (ActorSlot) GameCanvas.activeQuests.elementAt(i);
            b.append(' ').append(q.quest.id).append(':').append(q.state);
        }
        b.append("\nvars");
        Object[] vars = ScriptRunner.getVariables();
        Vector names = new Vector();
        for (int i = 0; i < vars.length; i += 2) {
            int at = 0;
            while (at < names.size() && ((String) names.elementAt(at)).compareTo((String) vars[i]) < 0) {
                at++;
            }
            names.insertElementAt(vars[i], at);
        }
        for (int i = 0; i < names.size(); i++) {
            b.append(' ').append(names.elementAt(i)).append('=').append(ScriptRunner.getVar((String) names.elementAt(i)));
        }
        return b.toString();
    }

    static void members(StringBuffer b, String label, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Player m = (Player) list.elementAt(i);
            b.append(label).append(' ').append(m.roleId).append(' ').append(m.profile.name).append(" lv ").append(m.level)
                    .append(" exp ").append(m.exp).append('/').append(m.nextExp).append(" hp ").append(m.hp).append('/')
                    .append(m.maxHp).append(" mp ").append(m.mp).append('/').append(m.maxMp).append(" stats ")
                    .append(m.attack).append(',').append(m.defense).append(',').append(m.speed).append(',').append(m.luck)
                    .append(',').append(m.hitRate).append(',').append(m.dodgeRate).append(',').append(m.critRate)
                    .append(" bonus ").append(m.attackBonus).append(',').append(m.defenseBonus).append(',')
                    .append(m.speedBonus).append(',').append(m.luckBonus).append(',').append(m.hitBonus).append(',')
                    .append(m.dodgeBonus).append(',').append(m.critBonus).append(',').append(m.maxHpBonus).append(',')
                    .append(m.maxMpBonus).append(" 修为 ").append(m.cultivationLevel).append(" worn");
            for (int k = 0; k < m.equipSlots.length; k++) {
                b.append(' ').append(m.equipSlots[k] == null ? "-" : m.equipSlots[k].name);
            }
            b.append(" skills");
            for (int k = 0; k < m.knownSkills.size(); k++) {
                b.append(' ').append(((EquipDef) m.knownSkills.elementAt(k)).name);
            }
            b.append('\n');
        }
    }

    /** Opens the system page and enters 记录 (0), 读取 (1) or 回主菜单 (3). */
    static void openSlots(int entry) {
        MenuTest.openEntry(3);
        assertEquals(BattleManager.PAGE_SYSTEM, MenuTest.page());
        MenuTest.press(Phone.DOWN, entry);
        Phone.press(Phone.OK);
    }

    /** Waits until the camera, which trails the hero by 2 px a tick, stands still. */
    static void settle() {
        Phone.waitFor(new Phone.Check() {
            int last = -1;

            public boolean holds() {
                int now = GameCanvas.cameraX * 10000 + GameCanvas.cameraY;
                boolean same = now == last;
                last = now;
                Phone.pause(150);
                return same;
            }
        });
    }

    /** 记录 into slot, back to the world; returns the state as it was saved. */
    static String save(int slot) {
        settle();
        openSlots(0);
        assertEquals(BattleManager.PAGE_SAVE, MenuTest.page());
        MenuTest.press(Phone.DOWN, slot);
        Phone.press(Phone.OK);
        String saved = state();
        MenuTest.closeMenu();
        return saved;
    }

    /** After a load: the camera the reader took from the save, and the settled state. */
    static void assertLoaded(String saved) {
        MenuTest.toWorld();
        assertTrue(saved, saved.indexOf(" camera " + canvas.loadedCameraX + "," + canvas.loadedCameraY + " ") > 0);
        settle();
        assertEquals(saved, state());
    }

    /** "d/m h:mi", the time format of a slot header. */
    static String now() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.MINUTE);
    }

    @Test
    public void job1SaveShowsLocationAndTime() {
        String before = now();
        openSlots(0);
        assertEquals(BattleManager.PAGE_SAVE, MenuTest.page());
        assertEquals(GameCanvas.emptyText, MenuTest.rows()[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        String after = now();
        String time = canvas.slotTimes[1];
        assertTrue(time, time.equals(before) || time.equals(after));
        assertEquals("青石村 (" + time + ")", MenuTest.rows()[1]);
        assertEquals(GameCanvas.emptyText, MenuTest.rows()[0]);
        MenuTest.closeMenu();
        // The header read back from the store.
        canvas.slotUsable[1] = false;
        canvas.slotNames[1] = canvas.slotTimes[1] = null;
        canvas.loadRecordInfo();
        assertTrue(canvas.slotUsable[1]);
        assertEquals("青石村", canvas.slotNames[1]);
        assertEquals(time, canvas.slotTimes[1]);
        assertFalse(canvas.slotUsable[0] || canvas.slotUsable[2]);
        assertNotNull(canvas.loadSlotData(1));
    }

    @Test
    public void job2ContinueFromTheTitle() {
        String saved = save(1);
        openSlots(3);
        Phone.waitForState(2);
        // The restart: the game's memory is dropped, the headers are read again from the store.
        GameCanvas.playerStats = new PlayerStats();
        GameCanvas.activeQuests.removeAllElements();
        GameCanvas.benchedMembers.removeAllElements();
        ScriptRunner.resetVars();
        GameCanvas.difficulty = 0;
        canvas.chapterScript = null;
        canvas.slotUsable = new boolean[3];
        canvas.slotNames = new String[3];
        canvas.slotTimes = new String[3];
        canvas.loadRecordInfo();
        while (canvas.selectedIndex != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(14);
        String[] rows = canvas.activeMenu.items;
        assertEquals(GameCanvas.emptyText, rows[0]);
        assertEquals("青石村 (" + canvas.slotTimes[1] + ")", rows[1]);
        assertEquals(GameCanvas.emptyText, rows[2]);
        // An empty slot does nothing.
        Phone.press(Phone.OK);
        Phone.pause(300);
        assertEquals(14, GameCanvas.sceneState);
        assertEquals(null, canvas.player);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertLoaded(saved);
    }

    @Test
    public void job3LoadInPlay() {
        // 拿走 at the gifts NPC takes goods, silver and 万剑诀; the hero also forgets 金刚, a skill
        // of his level table; 林小禾 gets a 修为 and leaves the party (the bench is saved too).
        talk(192, 196, 1, 7);
        canvas.forgetSkill(0, 4, false);
        canvas.addSpirit(5);
        canvas.setMemberCultivation(1, 0, false);
        talk(192, 196, 1, 5);
        assertEquals(1, GameCanvas.benchedMembers.size());
        String saved = save(0);
        walk(Phone.LEFT, 300);
        talk(192, 196, 1, 2);
        GameCanvas.playerStats.addGoods(GameCanvas.findGoodsDef(1), 4);
        canvas.player.hp = 1;
        ScriptRunner.setVar("boss", 0);
        GameCanvas.activeQuests.removeAllElements();
        assertFalse(saved.equals(state()));
        openSlots(1);
        assertEquals(BattleManager.PAGE_LOAD, MenuTest.page());
        Phone.press(Phone.OK);
        assertLoaded(saved);
    }

    @Test
    public void job4SettingsRecord() {
        canvas.volume = 40;
        GameCanvas.frameCounter = 7;
        GameCanvas.buyRequired = false;
        GameCanvas.unlocked = true;
        GameCanvas.extraFlag = true;
        GameCanvas.soundOn = false;
        canvas.playerIndex = 3;
        canvas.saveRecord();
        canvas.volume = 0;
        GameCanvas.frameCounter = 0;
        GameCanvas.buyRequired = true;
        GameCanvas.unlocked = false;
        GameCanvas.extraFlag = false;
        GameCanvas.soundOn = true;
        canvas.playerIndex = 0;
        canvas.loadRecord();
        assertEquals(40, canvas.volume);
        assertEquals(7, GameCanvas.frameCounter);
        assertTrue(GameCanvas.unlocked);
        assertTrue(GameCanvas.extraFlag);
        assertFalse(GameCanvas.soundOn);
        assertEquals(3, canvas.playerIndex);
        // The stored purchase requirement (bBuyMust) is written but skipped on load.
        assertTrue(GameCanvas.buyRequired);
        GameCanvas.unlocked = false;
        canvas.saveRecord();
    }
}
