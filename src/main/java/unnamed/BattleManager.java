package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu overlay of state 8 (GameCanvas.audio). It keeps a stack of pages; the top
 * one gets the keys and is drawn over the map. GameCanvas opens it with show() (left soft key
 * in the world) or showPage(id, standalone) and returns to its previous state once finished is
 * set.
 * <p>
 * Keys: UP/DOWN move in a list, OK (4 or 16) or the left soft key (9) chooses, the right soft
 * key (10) goes back one page; backing out of the last page closes the overlay.
 * <p>
 * Each page has an open (list), update and paint method. Page ids used by callers: 5 = system
 * page (GameCanvas reopens it with showPage(5, false) when the quit prompt is cancelled),
 * 11 = battle shop (BattleScreen), 15 = 随身商店 (GameCanvas state 30). The shop pages are not
 * part of this class yet: opening an unknown page alone closes the overlay at once.
 */
public class BattleManager {

    /** Text style of the 神器 description panel (GameCanvas state 37). */
    public static final TextStyle battleConfig = new TextStyle(0xFFFFFF, 0, (byte) 0);

    /** The game menu that show() opens. */
    static final int PAGE_MAIN = 0;
    /** The system page, listing GameCanvas.mainMenuItems. */
    static final int PAGE_SYSTEM = 5;
    /** The volume page under 设定. No caller opens it by id. */
    static final int PAGE_SETTINGS = 100;

    /** Entries of the game menu, one per page reachable from it. */
    static String[] topMenuItems = { "系统" };

    /** True once the overlay has closed (and before it is first opened). */
    public boolean finished = true;

    /** Stock of the next shop page a script opens: {goods id, count} pairs. */
    Vector shopStock = new Vector();

    int[] pages = new int[4];
    /** The list of each open page, or null for a page without one. */
    Menu[] menus = new Menu[4];
    int depth;

    /** Script command 122: adds count pieces of goods id to the stock of the next shop. */
    public void addItemToShop(int id, int count) {
        shopStock.addElement(new int[] { id, count });
    }

    /** Opens the game menu. */
    public void show() {
        depth = 0;
        finished = false;
        push(PAGE_MAIN);
    }

    /**
     * Opens page `page`. Standalone, it is the only page and backing out of it closes the
     * overlay; otherwise it opens on top of the game menu, which backing out returns to.
     */
    public void showPage(int page, boolean standalone) {
        depth = 0;
        finished = false;
        if (!standalone) {
            push(PAGE_MAIN);
        }
        if (!push(page) && depth == 0) {
            close();
        }
    }

    /** Per-tick input of the top page. */
    public void update() {
        if (finished) {
            return;
        }
        switch (pages[depth - 1]) {
            case PAGE_MAIN:
                updateMainPage(menus[depth - 1]);
                break;
            case PAGE_SYSTEM:
                updateSystemPage(menus[depth - 1]);
                break;
            case PAGE_SETTINGS:
                updateSettingsPage();
                break;
            default:
                break;
        }
    }

    /** Draws the top page over the map that GameCanvas has already drawn. */
    public void paint(Graphics g) {
        if (finished) {
            return;
        }
        GameEngine.resetClip(g);
        Draw.fillTranslucent(g, 0x88000000, 0, 0, 240, 320);
        switch (pages[depth - 1]) {
            case PAGE_SETTINGS:
                paintSettingsPage(g);
                break;
            default:
                paintListPage(g, menus[depth - 1]);
                break;
        }
        // The right soft key label, as on the other screens that it leaves.
        Image back = GameCanvas.instance.backImage;
        Draw.drawImage(g, back, 240 - back.getWidth() - 5, 320 - back.getHeight() - 5, 0);
    }

    /** Puts page `page` on the stack; false when there is no such page. */
    boolean push(int page) {
        Menu list;
        switch (page) {
            case PAGE_MAIN:
                list = listMenu(topMenuItems);
                break;
            case PAGE_SYSTEM:
                list = listMenu(GameCanvas.mainMenuItems);
                break;
            case PAGE_SETTINGS:
                list = null;
                break;
            default:
                return false;
        }
        pages[depth] = page;
        menus[depth] = list;
        depth++;
        return true;
    }

    /** Leaves the top page; leaving the last one closes the overlay. */
    void back() {
        depth--;
        if (depth == 0) {
            close();
        }
    }

    void close() {
        depth = 0;
        finished = true;
    }

    /** A wrapping list as wide as its longest entry. */
    Menu listMenu(String[] items) {
        GameFont font = GameEngine.font;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            if (font.stringWidth(items[i]) > w) {
                w = font.stringWidth(items[i]);
            }
        }
        return new Menu(items, w, font.getHeight() + 5, items.length, font, true);
    }

    static boolean okPressed() {
        return GameEngine.isKeyPressed(4, true) || GameEngine.isKeyPressed(16, true)
                || GameEngine.isKeyPressed(9, true);
    }

    static boolean backPressed() {
        return GameEngine.isKeyPressed(10, true);
    }

    // ---- game menu -------------------------------------------------------

    void updateMainPage(Menu list) {
        if (backPressed()) {
            back();
            return;
        }
        list.update();
        if (okPressed()) {
            switch (list.getSelectedIndex()) {
                case 0:
                    push(PAGE_SYSTEM);
                    break;
                default:
                    break;
            }
        }
    }

    // ---- system page: 记录, 读取, 设定, 回主菜单, 退出游戏 --------------------

    void updateSystemPage(Menu list) {
        if (backPressed()) {
            back();
            return;
        }
        list.update();
        if (okPressed()) {
            switch (list.getSelectedIndex()) {
                case 0:
                case 1:
                    // 记录 and 读取: their slot pages come with the save/load work.
                    break;
                case 2:
                    push(PAGE_SETTINGS);
                    break;
                case 3:
                    returnToTitle();
                    break;
                case 4:
                    askQuit();
                    break;
                default:
                    break;
            }
        }
    }

    /** 回主菜单: ends the game as a lost battle does and shows the title menu. */
    void returnToTitle() {
        GameCanvas c = GameCanvas.instance;
        close();
        c.stepScript();
        c.loadGameImages();
        c.clearState();
    }

    /**
     * 退出游戏: the quit prompt of state 19 in its in-game form (98). Its left soft key reopens
     * this page with showPage(5, false); its right soft key leads to the exit.
     */
    void askQuit() {
        GameCanvas.instance.dialogResult = 98;
        GameCanvas.sceneState = 19;
    }

    // ---- settings page: the volume bar of the title's state 15 -------------

    void updateSettingsPage() {
        if (backPressed() || GameEngine.isKeyPressed(4, true) || GameEngine.isKeyPressed(16, true)) {
            back();
            return;
        }
        GameCanvas.instance.adjustVolume();
    }

    void paintSettingsPage(Graphics g) {
        int y = (320 - (GameEngine.font.getHeight() + 20)) >> 1;
        GameCanvas.instance.drawVolumeBar(g, 1, y);
    }

    // ---- list pages ------------------------------------------------------

    /** A list page: the list centred in a framed panel, as GameCanvas.paintConfirm draws it. */
    void paintListPage(Graphics g, Menu list) {
        int w = list.getWidth();
        int h = list.getHeight();
        GameCanvas.drawFramedPanel(g, (240 - w >> 1) - 20, (320 - h >> 1) - 10, w + 40, h + 20, true);
        GameCanvas.instance.drawGauge(g, list, (240 - w) / 2, (320 - h) / 2, (byte) 0);
    }
}
