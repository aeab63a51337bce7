package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine side of the game canvas: display, logical screen area, fonts, image cache and key
 * input. Everything is static; init is called once from the GameCanvas constructor.
 *
 * Keys are logical codes: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE/OK, 9 left soft key,
 * 10 right soft key, 11 + d the digit key d, 21 '*', 22 '#'. A press stays latched until a
 * check consumes it, the keys are reset or the game goes to another screen (scene state): a
 * press belongs to the screen it was made on.
 */
public class GameEngine {

    public static final int KEY_UP = 0;
    public static final int KEY_DOWN = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_FIRE = 4;
    public static final int KEY_SOFT_CONFIRM = 9;
    public static final int KEY_SOFT_BACK = 10;
    public static final int KEY_NUM0 = 11;
    public static final int KEY_STAR = 21;
    public static final int KEY_POUND = 22;

    /** Raw codes of the arrow, select and soft keys on Nokia-style handsets and MicroEmulator. */
    private static final int RAW_UP = -1;
    private static final int RAW_DOWN = -2;
    private static final int RAW_LEFT = -3;
    private static final int RAW_RIGHT = -4;
    private static final int RAW_SELECT = -5;
    private static final int RAW_SOFT_LEFT = -6;
    private static final int RAW_SOFT_RIGHT = -7;

    /** Main text font. */
    public static GameFont font;

    /** The device's default font, for the pause screen. */
    public static GameFont altFont;

    /** Images loaded by Draw.loadImage, by path. Cleared when the game releases its images. */
    public static Hashtable imageCache = new Hashtable();

    static Display display;
    static Canvas canvas;

    static int screenX;
    static int screenY;
    static int screenWidth;
    static int screenHeight;

    /**
     * True when key 9 (confirm) is the left soft key and key 10 (back) the right one. The key
     * map and the soft-key labels both follow it.
     */
    static boolean swappedKeys = true;

    /** One bit per logical key: held down now. */
    private static int heldKeys;
    /** Bits of UP, DOWN, LEFT, RIGHT and the digits 2, 4, 6, 8. */
    private static final int DIRECTION_KEYS = 0xF | 1 << 13 | 1 << 15 | 1 << 17 | 1 << 19;
    /** One bit per logical key: pressed since the last processInput. */
    private static int newKeys;
    /** One bit per logical key: pressed and not yet consumed. */
    private static int pressedKeys;
    /** The GameCanvas scene state the keys above were pressed in. */
    private static int keyScreen = -1;

    /** Stores the display and the game canvas. */
    public static void init(Display d, Canvas c) {
        display = d;
        canvas = c;
    }

    /** Sets the logical screen rectangle that resetClip and clearScreen cover. */
    public static void setScreenArea(int x, int y, int w, int h) {
        screenX = x;
        screenY = y;
        screenWidth = w;
        screenHeight = h;
    }

    /** (Re)creates the fonts and drops all key state. */
    public static void initScreen() {
        font = new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        altFont = new GameFont(Font.getDefaultFont());
        // Releases that came while the canvas was hidden were never reported.
        heldKeys = 0;
        resetKeys();
    }

    /**
     * True while the game canvas is the displayable on screen. The game logic does not advance
     * while a system screen covers it.
     */
    public static boolean isReady() {
        return display != null && display.getCurrent() == canvas;
    }

    /** See swappedKeys. */
    public static boolean isSwappedKeys() {
        return swappedKeys;
    }

    /** Sets the clip back to the whole logical screen. */
    public static void resetClip(Graphics g) {
        g.setClip(screenX, screenY, screenWidth, screenHeight);
    }

    /** Fills the whole logical screen with color, ignoring the current clip. */
    public static void clearScreen(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(screenX, screenY, screenWidth, screenHeight);
    }

    /** Takes a raw Canvas key code. The key counts as held until onKeyReleased. */
    public static synchronized void onKeyPressed(int keyCode) {
        followScreen();
        int key = toLogicalKey(keyCode);
        if (key >= 0) {
            heldKeys |= 1 << key;
            newKeys |= 1 << key;
        }
    }

    public static synchronized void onKeyReleased(int keyCode) {
        int key = toLogicalKey(keyCode);
        if (key >= 0) {
            heldKeys &= ~(1 << key);
        }
    }

    /** Latches the presses recorded since the last call, so that isKeyPressed sees them. */
    public static synchronized void processInput() {
        pressedKeys |= newKeys;
        newKeys = 0;
    }

    /**
     * True when logical key was pressed and not yet consumed; consume clears the press, so one
     * press moves a list by one place however long it lasts. In the world the direction keys
     * (arrows and 2/4/6/8) also count while they are held, so the hero walks for as long as one
     * is down.
     */
    public static synchronized boolean isKeyPressed(int key, boolean consume) {
        followScreen();
        int bit = 1 << key;
        boolean pressed = (pressedKeys & bit) != 0
                || GameCanvas.sceneState == GameCanvas.STATE_WORLD && (heldKeys & bit & DIRECTION_KEYS) != 0;
        if (pressed && consume) {
            pressedKeys &= ~bit;
        }
        return pressed;
    }

    /** True when a press is waiting or a key is held. */
    public static synchronized boolean hasKeyInput() {
        followScreen();
        return pressedKeys != 0 || newKeys != 0 || heldKeys != 0;
    }

    /**
     * Drops every press. A key still held down stays held (its release is still to come), so a
     * held direction key keeps walking.
     */
    public static synchronized void resetKeys() {
        newKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Frame step while the script has locked the input: presses are dropped as they come, so
     * none is acted on when the lock is lifted. The held state is kept.
     */
    public static synchronized void updateHidden() {
        newKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Pause-screen step, called every loop pass while the game is paused after hideNotify. Once
     * key has been pressed (the soft key the pause screen names), the engine's resources are
     * loaded again: the fonts, and every cached image from its path. Then true is returned.
     * The keys are reset too, because releases that happened while the canvas was hidden were
     * never reported.
     */
    public static boolean loadResources(int key, boolean consume) {
        if (!isKeyPressed(key, consume)) {
            return false;
        }
        initScreen();
        Enumeration paths = imageCache.keys();
        while (paths.hasMoreElements()) {
            String path = (String) paths.nextElement();
            try {
                imageCache.put(path, Image.createImage(path));
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
        return true;
    }

    /**
     * Drops the key state once the game has gone to another screen, so a press or a held key is
     * not acted on again by the screen that follows the one it was made on.
     */
    private static void followScreen() {
        if (GameCanvas.sceneState != keyScreen) {
            keyScreen = GameCanvas.sceneState;
            heldKeys = 0;
            newKeys = 0;
            pressedKeys = 0;
        }
    }

    /**
     * Maps a raw key code to a logical key, or -1. The standard codes come first; other devices
     * are covered through the canvas game actions.
     */
    private static int toLogicalKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return KEY_NUM0 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return KEY_STAR;
            case Canvas.KEY_POUND:
                return KEY_POUND;
            case RAW_UP:
                return KEY_UP;
            case RAW_DOWN:
                return KEY_DOWN;
            case RAW_LEFT:
                return KEY_LEFT;
            case RAW_RIGHT:
                return KEY_RIGHT;
            case RAW_SELECT:
                return KEY_FIRE;
            case RAW_SOFT_LEFT:
                return swappedKeys ? KEY_SOFT_CONFIRM : KEY_SOFT_BACK;
            case RAW_SOFT_RIGHT:
                return swappedKeys ? KEY_SOFT_BACK : KEY_SOFT_CONFIRM;
            default:
                break;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.FIRE:
                return KEY_FIRE;
            default:
                return -1;
        }
    }
}
