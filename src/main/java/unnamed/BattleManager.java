package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu overlay of state 8 (GameCanvas.gameMenu). It keeps a stack of pages; the top
 * one gets the keys and is drawn over the map. GameCanvas opens it with show() (left soft key
 * in the world) or showPage(id, standalone) and returns to its previous state once finished is
 * set.
 * <p>
 * Keys: UP/DOWN move in a list, OK (4 or 16) or the left soft key (9) chooses, the right soft
 * key (10) goes back one page; backing out of the last page closes the overlay. A message box
 * takes the next OK or back key.
 * <p>
 * Page ids used by callers: 0 = game menu, 5 = system page (GameCanvas reopens it with
 * showPage(5, false) when the quit prompt is cancelled), 11 = battle shop (BattleScreen), 15 =
 * 随身商店 behind the 锦囊 (GameCanvas state 30). Any other id that a script opens (commands
 * 109/120) is a shop selling the stock that addItemToShop gathered for it.
 * <p>
 * 吸星大法 (page 15): autoBattle, set by GameCanvas.beginEffect and saved with the game, records
 * that the free use is spent. After that it runs only once the unlimited use is bought
 * (GameCanvas.unlocked, bought through Billing).
 */
public class BattleManager {

    /** Text style of the 神器 description panel (GameCanvas state 37) and of these pages. */
    public static final TextStyle pageTextStyle = new TextStyle(0xFFFFFF, 0, (byte) 0);

    static final int PAGE_MAIN = 0;
    static final int PAGE_GOODS = 1;
    static final int PAGE_EQUIP = 2;
    static final int PAGE_QUESTS = 3;
    static final int PAGE_SYSTEM = 5;
    static final int PAGE_BATTLE_SHOP = 11;
    static final int PAGE_POCKET_SHOP = 15;
    // Pages no caller opens by id.
    static final int PAGE_MEMBERS = 100;
    static final int PAGE_ACTIONS = 101;
    static final int PAGE_SLOTS = 102;
    static final int PAGE_PICK = 103;
    static final int PAGE_SAVE = 104;
    static final int PAGE_LOAD = 105;
    static final int PAGE_SETTINGS = 106;
    /** A shop a script opens under any other id. */
    static final int PAGE_SHOP = 107;

    /** Entries of the game menu: goods, equipment, quests, system. */
    static String[] topMenuItems = { "物品", "装备", "任务", "系统" };
    static String[] questStateLabels = { "", "进行中", "已完成" };
    static String unusableMsg = "现在不适合使用此物品!";
    static String noSilverMsg = "银两不足!";
    static String boughtMsg = "购买成功!";
    static String unlimitedLabel = "无限";

    /** Rows of a list page: at most this many are shown at once. */
    static final int MAX_ROWS = 7;
    /** Top of the description panel under the list pages that have one. */
    static final int INFO_Y = 215;

    /** True once the overlay has closed (and before it is first opened). */
    public boolean finished = true;

    /** Stock of the next shop page a script opens: {goods id, count} pairs. */
    Vector shopStock = new Vector();

    int[] pages = new int[8];
    /** The list of each open page, or null for a page without one. */
    Menu[] menus = new Menu[8];
    /** The objects behind the rows of each list page, where it has any. */
    Vector[] rows = new Vector[8];
    int depth;

    /** Goods chosen on the goods page. */
    GoodsStack goods;
    /** Member chosen on the member page. */
    Player member;
    /** Equipment slot chosen on the slot page. */
    int slot;
    /** Entries of the action page (itemUseLabels, equipOptions or equipActionItems[n]). */
    String[] actions;
    /** What the shown shop sells: GoodsStack, count -1 = no limit. */
    Vector shop;

    /** A message in front of the page (its text and box), or null. */
    String message;
    BattlePanel messageBox;
    /** Description of the selected row, or null; infoText is what it shows. */
    BattlePanel info;
    String infoText;

    /** Script command 122: adds count pieces of goods id to the stock of the next shop. */
    public void addItemToShop(int id, int count) {
        shopStock.addElement(new int[] { id, count });
    }

    /** Opens the game menu. */
    public void show() {
        showPage(PAGE_MAIN, true);
    }

    /**
     * Opens page `page`. Standalone, it is the only page and backing out of it closes the
     * overlay; otherwise it opens on top of the game menu, which backing out returns to.
     */
    public void showPage(int page, boolean standalone) {
        depth = 0;
        finished = false;
        message = null;
        goods = null;
        if (!standalone && page != PAGE_MAIN) {
            push(PAGE_MAIN);
        }
        switch (page) {
            case PAGE_MAIN:
            case PAGE_GOODS:
            case PAGE_QUESTS:
            case PAGE_SYSTEM:
                push(page);
                break;
            case PAGE_EQUIP:
                push(PAGE_MEMBERS);
                break;
            case PAGE_BATTLE_SHOP:
            case PAGE_POCKET_SHOP:
                openShop(page);
                break;
            default:
                openShop(PAGE_SHOP);
                break;
        }
    }

    /** Per-tick input of the top page. */
    public void update() {
        if (finished) {
            return;
        }
        if (message != null) {
            if (okPressed() || backPressed()) {
                message = null;
            }
            return;
        }
        int page = pages[depth - 1];
        if (page == PAGE_SETTINGS) {
            updateSettingsPage();
            return;
        }
        if (backPressed()) {
            back();
            return;
        }
        Menu list = menus[depth - 1];
        list.update();
        String text = infoText(page, list.getSelectedIndex());
        if (text == null) {
            info = null;
        } else if (info == null || !text.equals(infoText)) {
            info = new BattlePanel(text, 210, GameEngine.font, pageTextStyle, (byte) 0);
            info.setView(320 - INFO_Y - 30, GameEngine.font.getHeight(), 1);
        }
        infoText = text;
        if (info != null) {
            info.update();
        }
        if (okPressed()) {
            choose(page, list.getSelectedIndex());
        }
    }

    /** Draws the top page over the map that GameCanvas has already drawn. */
    public void paint(Graphics g) {
        if (finished) {
            return;
        }
        GameEngine.resetClip(g);
        Draw.fillTranslucent(g, 0x88000000, 0, 0, 240, 320);
        if (pages[depth - 1] == PAGE_SETTINGS) {
            int y = (320 - (GameEngine.font.getHeight() + 20)) >> 1;
            GameCanvas.instance.drawVolumeBar(g, 1, y);
        } else {
            Menu list = menus[depth - 1];
            int w = list.getWidth();
            int h = list.getHeight();
            int y = ((info != null ? INFO_Y : 320) - h) >> 1;
            GameCanvas.drawFramedPanel(g, (240 - w >> 1) - 20, y - 10, w + 40, h + 20, true);
            GameCanvas.instance.drawMenuBox(g, list, (240 - w) / 2, y, (byte) 0);
            if (info != null) {
                GameCanvas.drawFramedPanel(g, 5, INFO_Y, 230, 320 - INFO_Y - 25, true);
                info.draw(g, 15, INFO_Y + 5);
            }
        }
        if (message != null) {
            int w = messageBox.getWidth();
            int h = messageBox.getHeight();
            GameCanvas.drawFramedPanel(g, (240 - w >> 1) - 15, (320 - h >> 1) - 10, w + 30, h + 20, true);
            messageBox.draw(g, 240 - w >> 1, 320 - h >> 1);
        }
        // The right soft key label, as on the other screens that it leaves.
        GameEngine.resetClip(g);
        Image back = GameCanvas.instance.backImage;
        Draw.drawImage(g, back, 240 - back.getWidth() - 5, 320 - back.getHeight() - 5, 0);
    }

    // ---- page stack --------------------------------------------------------

    /** Puts page `page` on the stack with its list. */
    void push(int page) {
        pages[depth] = page;
        menus[depth] = null;
        depth++;
        build(depth - 1);
        info = null;
    }

    /** Leaves the top page; leaving the last one closes the overlay. */
    void back() {
        depth--;
        info = null;
        if (depth == 0) {
            close();
        } else {
            build(depth - 1);
        }
    }

    void close() {
        depth = 0;
        finished = true;
    }

    /** Shows text in front of the page until OK or the back key. */
    void say(String text) {
        message = text;
        messageBox = new BattlePanel(text, 180, GameEngine.font, pageTextStyle, (byte) 1);
    }

    /**
     * (Re)builds the list of the page at level d from the game's data, keeping its selection
     * where it still fits, so counts and labels follow every change.
     */
    void build(int d) {
        GameCanvas c = GameCanvas.instance;
        Vector data = new Vector();
        String[] labels = null;
        int i;
        switch (pages[d]) {
            case PAGE_MAIN:
                labels = topMenuItems;
                break;
            case PAGE_SYSTEM:
                labels = GameCanvas.mainMenuItems;
                break;
            case PAGE_ACTIONS:
                labels = actions;
                break;
            case PAGE_SAVE:
            case PAGE_LOAD:
                labels = new String[3];
                for (i = 0; i < 3; i++) {
                    labels[i] = c.slotUsable[i] ? c.slotNames[i] + " (" + c.slotTimes[i] + ")"
                            : GameCanvas.emptyText;
                }
                break;
            case PAGE_GOODS:
                copy(GameCanvas.playerStats.bagSlots[0], data);
                break;
            case PAGE_MEMBERS:
                copy(GameCanvas.partyMembers, data);
                break;
            case PAGE_SLOTS:
                for (i = 0; i < Player.SLOT_COUNT; i++) {
                    data.addElement(member.equipSlots[i]);
                }
                break;
            case PAGE_PICK:
                data = candidates();
                break;
            case PAGE_QUESTS:
                for (i = 0; i < GameCanvas.activeQuests.size(); i++) {
                    ActorSlot q = (ActorSlot) GameCanvas.activeQuests.elementAt(i);
                    if (q.state >= 1) {
                        data.addElement(q);
                    }
                }
                break;
            case PAGE_POCKET_SHOP:
                // 吸星大法 and its unlimited use come first.
                data.addElement(GameCanvas.suckStarArtName);
                data.addElement(unlimitedLabel + GameCanvas.suckStarArtName);
                copy(shop, data);
                break;
            case PAGE_BATTLE_SHOP:
            case PAGE_SHOP:
                copy(shop, data);
                break;
            default:
                break;
        }
        if (labels == null) {
            labels = new String[data.size() > 0 ? data.size() : 1];
            labels[0] = GameCanvas.emptyText;
            for (i = 0; i < data.size(); i++) {
                labels[i] = label(pages[d], data.elementAt(i));
            }
        }
        int selected = menus[d] == null ? 0 : menus[d].getSelectedIndex();
        rows[d] = data;
        menus[d] = listMenu(labels);
        if (selected >= labels.length) {
            selected = labels.length - 1;
        }
        menus[d].select(selected, true);
    }

    static void copy(Vector from, Vector to) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /** The row text of one object of a list page. */
    String label(int page, Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        if (o == null) {
            return GameCanvas.emptyText;
        }
        if (o instanceof Player) {
            Player p = (Player) o;
            return p.profile.name + " Lv" + p.level + " HP" + p.hp + "/" + p.maxHp + " MP" + p.mp + "/"
                    + p.maxMp;
        }
        if (o instanceof ActorSlot) {
            ActorSlot q = (ActorSlot) o;
            return q.quest.name + " " + questStateLabels[q.state];
        }
        if (o instanceof Item2) {
            return ((Item2) o).name;
        }
        if (page != PAGE_GOODS && o instanceof GoodsStack) {
            // A shop row: name, price and what is left of a limited stock.
            GoodsStack s = (GoodsStack) o;
            return s.goods.name + " " + s.goods.cost + (s.count > 0 ? " ×" + s.count : "");
        }
        return o.toString();
    }

    /** The description panel text of row i of the page, or null for none. */
    String infoText(int page, int i) {
        Vector data = rows[depth - 1];
        Object o = i < data.size() ? data.elementAt(i) : null;
        switch (page) {
            case PAGE_GOODS:
                return o == null ? null : ((GoodsStack) o).describe();
            case PAGE_SLOTS:
                return stats(member);
            case PAGE_PICK:
                return o == null ? null : ((Item2) o).description;
            case PAGE_QUESTS:
                return o == null ? null : ((ActorSlot) o).quest.description;
            case PAGE_BATTLE_SHOP:
            case PAGE_POCKET_SHOP:
            case PAGE_SHOP:
                String text = GameCanvas.silverLabel + "：" + GameCanvas.playerStats.money;
                return o instanceof GoodsStack ? text + "\n" + ((GoodsStack) o).goods.description : text;
            default:
                return null;
        }
    }

    static String stats(Player p) {
        return "HP " + p.hp + "/" + p.maxHp + "  MP " + p.mp + "/" + p.maxMp + "\n攻击 " + p.attack
                + "  防御 " + p.defense + "\n速度 " + p.speed + "  幸运 " + p.luck;
    }

    /** A wrapping list as wide as its longest entry, at most MAX_ROWS rows high. */
    Menu listMenu(String[] items) {
        GameFont font = GameEngine.font;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            if (font.stringWidth(items[i]) > w) {
                w = font.stringWidth(items[i]);
            }
        }
        return new Menu(items, w, font.getHeight() + 5, MAX_ROWS, font, true);
    }

    static boolean okPressed() {
        return GameEngine.isKeyPressed(GameEngine.KEY_FIRE, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 5, true)
                || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true);
    }

    static boolean backPressed() {
        return GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true);
    }

    // ---- choices -----------------------------------------------------------

    /** OK on row i of the top page. */
    void choose(int page, int i) {
        Vector data = rows[depth - 1];
        Object o = i < data.size() ? data.elementAt(i) : null;
        switch (page) {
            case PAGE_MAIN:
                goods = null;
                if (i == 1) {
                    push(PAGE_MEMBERS);
                } else {
                    push(i == 0 ? PAGE_GOODS : i == 2 ? PAGE_QUESTS : PAGE_SYSTEM);
                }
                break;
            case PAGE_GOODS:
                if (o != null) {
                    goods = (GoodsStack) o;
                    member = null;
                    actions = GameCanvas.itemUseLabels;
                    push(PAGE_ACTIONS);
                }
                break;
            case PAGE_MEMBERS:
                member = (Player) o;
                if (goods != null) {
                    useGoods(member);
                } else {
                    push(PAGE_SLOTS);
                }
                break;
            case PAGE_SLOTS:
                slot = i;
                goods = null;
                if (o == null) {
                    actions = GameCanvas.equipOptions;
                } else {
                    actions = GameCanvas.equipActionItems[candidates().isEmpty() ? 1 : 0];
                }
                push(PAGE_ACTIONS);
                break;
            case PAGE_ACTIONS:
                chooseAction(actions[i]);
                break;
            case PAGE_PICK:
                if (o != null) {
                    putOn((Item2) o);
                }
                break;
            case PAGE_SYSTEM:
                chooseSystem(i);
                break;
            case PAGE_SAVE:
                GameCanvas.instance.saveGame(i);
                build(depth - 1);
                break;
            case PAGE_LOAD:
                if (GameCanvas.instance.slotUsable[i]) {
                    close();
                    GameCanvas.instance.startGame(i);
                }
                break;
            case PAGE_POCKET_SHOP:
                if (i == 0) {
                    suckStar();
                } else if (i == 1) {
                    buyUnlimited();
                } else {
                    buy((GoodsStack) o);
                }
                break;
            case PAGE_BATTLE_SHOP:
            case PAGE_SHOP:
                if (o != null) {
                    buy((GoodsStack) o);
                }
                break;
            default:
                break;
        }
    }

    /** The action page: use goods, or put on / change / take off equipment, or cancel. */
    void chooseAction(String action) {
        if (action == GameCanvas.itemUseLabels[0]) {
            if (goods.goods.usableOnMap) {
                depth--;
                push(PAGE_MEMBERS);
            } else {
                say(unusableMsg);
            }
        } else if (action == GameCanvas.equipOptions[0] || action == GameCanvas.equipActionItems[0][0]) {
            depth--;
            push(PAGE_PICK);
        } else if (action == GameCanvas.equipActionItems[0][1] || action == GameCanvas.equipActionItems[1][0]) {
            takeOff();
        } else {
            back();
        }
    }

    // ---- goods ---------------------------------------------------------------

    /**
     * Uses one of the chosen goods on p, as in battle: HP and MP rise (capped), stat goods add
     * their permanent gains. When the last one is gone, the goods page shows again.
     */
    void useGoods(Player p) {
        ObjectDef g = goods.goods;
        p.hp += g.heal + p.maxHp * g.healPercent / 100;
        if (p.hp > p.maxHp) {
            p.hp = p.maxHp;
        }
        p.mp += g.mpRestore + p.maxMp * g.mpPercent / 100;
        if (p.mp > p.maxMp) {
            p.mp = p.maxMp;
        }
        p.attackBonus += g.statGains[0];
        p.defenseBonus += g.statGains[1];
        p.speedBonus += g.statGains[2];
        p.maxHpBonus += g.statGains[3];
        p.maxMpBonus += g.statGains[4];
        p.luckBonus += g.statGains[5];
        p.refreshStats();
        GameCanvas.playerStats.addGoods(g, -1);
        if (goods.count <= 0) {
            goods = null;
            back();
        } else {
            build(depth - 1);
        }
    }

    // ---- equipment -----------------------------------------------------------

    /** Equipment in the bag that fits the chosen slot. */
    Vector candidates() {
        Vector bag = GameCanvas.playerStats.bagSlots[1];
        Vector out = new Vector();
        for (int i = 0; i < bag.size(); i++) {
            Item2 e = ((EquipStack) bag.elementAt(i)).equipment;
            if (e.equipSlot == slot) {
                out.addElement(e);
            }
        }
        return out;
    }

    /** Puts e on the chosen member; what the slot held goes back to the bag. */
    void putOn(Item2 e) {
        Item2 old = member.equipSlots[slot];
        if (old != null) {
            GameCanvas.playerStats.addEquipment(old, 1);
        }
        GameCanvas.playerStats.addEquipment(e, -1);
        member.setSlot(slot, e);
        back();
    }

    /** Takes off what the chosen slot holds and puts it in the bag. */
    void takeOff() {
        GameCanvas.playerStats.addEquipment(member.equipSlots[slot], 1);
        member.setSlot(slot, null);
        back();
    }

    // ---- shops ---------------------------------------------------------------

    /**
     * Opens shop page `page`. The battle shop sells the goods that can be used in battle, the
     * 随身商店 all goods with a price, a script's shop the stock gathered by addItemToShop.
     */
    void openShop(int page) {
        shop = new Vector();
        if (page == PAGE_SHOP) {
            for (int i = 0; i < shopStock.size(); i++) {
                int[] entry = (int[]) shopStock.elementAt(i);
                shop.addElement(new GoodsStack(GameCanvas.findGoodsDef(entry[0]), entry[1]));
            }
            shopStock = new Vector();
        } else {
            for (int i = 0; i < GameCanvas.goodsDefs.length; i++) {
                ObjectDef g = GameCanvas.goodsDefs[i];
                if (g.cost > 0 && (page == PAGE_POCKET_SHOP || !g.fieldOnly && !raisesStats(g))) {
                    shop.addElement(new GoodsStack(g, -1));
                }
            }
        }
        push(page);
    }

    static boolean raisesStats(ObjectDef g) {
        for (int i = 0; i < g.statGains.length; i++) {
            if (g.statGains[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /** Buys one piece for its price in silver; refused when the silver does not reach. */
    void buy(GoodsStack s) {
        PlayerStats stats = GameCanvas.playerStats;
        if (stats.money < s.goods.cost) {
            say(noSilverMsg);
            return;
        }
        stats.money -= s.goods.cost;
        stats.addGoods(s.goods, 1);
        if (s.count > 0 && --s.count == 0) {
            shop.removeElement(s);
        }
        build(depth - 1);
        say(boughtMsg);
    }

    /**
     * 吸星大法: the free use, or any use once the unlimited use is bought, closes the menu and
     * starts the absorb effect; otherwise the 锦囊 message.
     */
    void suckStar() {
        GameCanvas c = GameCanvas.instance;
        if (!c.autoBattle || GameCanvas.unlocked) {
            close();
            c.beginEffect();
        } else {
            say(GameCanvas.unlimitedSuckStarMsg);
        }
    }

    /** Buys the unlimited use of 吸星大法 through the operator billing. */
    void buyUnlimited() {
        GameCanvas c = GameCanvas.instance;
        if (GameCanvas.unlocked) {
            say(GameCanvas.featureBoughtMsg);
        } else if (new Billing(c.gameId, c.channelCode, c.deviceModel).pay(GameCanvas.suckStarArtName)) {
            GameCanvas.unlocked = true;
            c.saveRecord();
            say(boughtMsg);
        } else {
            say(GameCanvas.featureNotOpenMsg);
        }
    }

    // ---- system page: 记录, 读取, 设定, 回主菜单, 退出游戏 --------------------

    void chooseSystem(int i) {
        GameCanvas c = GameCanvas.instance;
        switch (i) {
            case 0:
                push(PAGE_SAVE);
                break;
            case 1:
                push(PAGE_LOAD);
                break;
            case 2:
                push(PAGE_SETTINGS);
                break;
            case 3:
                // As a lost battle does: the script stops and the title shows.
                close();
                c.stepScript();
                c.loadGameImages();
                c.clearState();
                break;
            default:
                // The quit prompt in its in-game form: its left soft key reopens this page
                // (showPage(5, false)), its right soft key leads to the exit.
                c.dialogResult = 98;
                GameCanvas.sceneState = 19;
                break;
        }
    }

    /** 设定: the volume bar of the title's state 15; leaving it saves the setting. */
    void updateSettingsPage() {
        if (backPressed() || GameEngine.isKeyPressed(GameEngine.KEY_FIRE, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 5, true)) {
            GameCanvas.instance.saveRecord();
            back();
            return;
        }
        GameCanvas.instance.adjustVolume();
    }
}
