package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
    // ---- message texts ----
    public static String obtainedLabel = "\u83b7\u5f97\uff1a\n";
    public static String lostLabel = "\u5931\u53bb\uff1a\n";
    public static String learnedSkillLabel = "\u4e60\u5f97\u6280\u80fd\uff1a\n";
    public static String levelUpLabel = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String leftPartyLabel = "\u79bb\u5f00\u961f\u4f0d";
    public static String emptyLabel = "\u7a7a";
    public static String[] equipOptions = {"\u88c5\u5907", "\u53d6\u6d88"};
    public static String[] questOptions = {"\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1"};
    public static String[] useItemOptions = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};

    public static UnitData[] accounts;
    public static ItemRecord[] itemTable;
    public static MonsterRecord[] buffTemplates;
    // ---- player / map / screen ----
    public Player player;
    public static GameCanvas instance;
    Thread thread;
    public static GameMap gameMap;
    static int cameraX;
    static int cameraY;
    public static Vector drawables = new Vector();
    
    // ---- scene state ----
    public String caption;
    public boolean pendingLoad;
    public boolean flying;
    public static byte currentAction;
    public static byte difficulty;
    private Image backImage1,backImage2;
    private boolean shakeActive;
    // ---- UI images ----
    public Image menuImage;
    public Image bagImage;
    public Image key1Image;
    public Image key7Image;   
    
    // colour ramp used for the caption text
    public static final int[] gradientColors = {-1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281, -6950145,
            -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};
    public static int frameCounter = 0;

    int battleCount, counter;

    int bottomMargin=232;
    public int extraValue;
    private int shakeDuration;   // total duration; <=0 runs until stopped
    private int shakeTimer;      // current elapsed ticks
    private int shakeMagnitude;  // pixel offset magnitude
    private byte shakeAxis;      // 0=X, 1=Y, else both
    // recomputed each tick
    private int shakeDX;
    private int shakeDY;

    /**
     * Starts a camera shake; a negative duration stops it.
     * axis: 0 = horizontal, 1 = vertical, otherwise both.
     */
    public void startShake(int duration, int magnitude, byte axis) {
        // Only a negative duration stops the shake. Zero starts one that has no end.
        if (duration < 0) {
            shakeActive = false;
            return;
        }
        shakeDuration = duration;
        shakeMagnitude = magnitude;
        shakeAxis = axis;
        shakeTimer = 0;
        shakeActive = true;
    }

    public void updateShake() {
        if (shakeActive) {
            // The end check runs before the increment, so the shake lasts duration + 1 ticks. A
            // duration of 0 or less never ends here and runs until startShake is given a negative
            // duration.
            if (shakeDuration > 0 && shakeTimer >= shakeDuration) {
                shakeActive = false;
            }
            shakeTimer++;
        }

        if (shakeActive) {
            // Alternate +magnitude / -magnitude every other tick
            int offset = ((shakeTimer & 1) * 2 - 1) * shakeMagnitude;
            if (shakeAxis == 0) {
                shakeDX = offset;
                shakeDY = 0;
            } else if (shakeAxis == 1) {
                shakeDX = 0;
                shakeDY = offset;
            } else {
                shakeDX = offset;
                shakeDY = offset;
            }
        } else {
            shakeDX = 0;
            shakeDY = 0;
        }

        // This moves the real camera for the rest of the draw pass. renderFrame puts the saved
        // values back once the world layers are drawn.
        cameraX += shakeDX;
        cameraY += shakeDY;
        gameMap.scrollTo(cameraX, cameraY);
    }

    // ------------------------------------------------------------------
    //  Per-frame render
    // ------------------------------------------------------------------

    private int savedScrollX;
    private int savedScrollY;
    boolean fadeOut;
    int fadeColor;
    int fadeAlpha;
    int[] barSizes;
    boolean flashActive;
    int flashDuration;
    int flashElapsed;
    int flashColorA;
    int flashColorB;
    int flashAlpha;
    boolean sweepActive;
    int sweepStep;
    int sweepElapsed;
    int sweepX;
    int tickCounter;
    byte sweepHAlign;
    byte sweepVAlign;
    boolean pulseActive;
    int pulseDuration;
    int pulseElapsed;

    /**
     * Draws one frame: map and sprites, HUD, caption and the screen overlays.
     */
    public void renderFrame(Graphics g) {
        // The world is painted only while it can still show through. Once a fade-out reaches full
        // opacity (alpha 0xff), the map and sprite passes are skipped.
        if (!fadeOut || fadeAlpha < 0xff) {
            if (gameMap == null) {
                return;
            }
            savedScrollX = cameraX;
            savedScrollY = cameraY;
            // The shake offset is added straight into cameraX/cameraY, so the values are saved
            // first and restored below. Without the restore the offsets would pile up and the
            // camera would drift.
            updateShake();
            gameMap.paintLower(g, 0, 0);
            paintScene(g);
            gameMap.paintUpper(g, 0, 0);
            // A player flagged drawOnTop is painted after the upper map layer, so the map cannot
            // cover it. This does not happen in action 8.
            if (player.drawOnTop && currentAction != 8) {
                player.paint(g, cameraX, cameraY, 0, 0);
            }
            // undo the shake offset for the rest of the frame
            cameraX = savedScrollX;
            cameraY = savedScrollY;
        }
        Audio.paint(g);
        drawLines(g);
        // --- HUD for game state 5 ---
        if (currentAction == 5) {
            paintHud(g);
        }
        GameEngine.paintOverlay(g);
        // --- caption slides down from above the screen and stops at y = 5 ---
        int turn = 2;
        // The counter is never reset in this class, so the caption only slides in once. With a
        // font 16 px high it starts at y = -14, reaches y = 0 on frame 8, and is held at 5 from
        // frame 11 on.
        counter++;
        final int stringY = -GameEngine.font.getHeight() + turn * counter;
        int capY = (stringY > 5) ? 5 : stringY;
        GameEngine.font.drawString(g, caption, 5, capY, -1, 0, (byte) 1);
        GameEngine.font.drawGradientString(g, caption, 5, capY, gradientColors, (byte) 0);
        if (flying) {
            drawSpiritBadge(g);
        }
        // --- fade overlay ---
        if (fadeOut) {
            // The low 8 bits of fadeAlpha become the top (alpha) byte of the ARGB colour over the
            // full 240x320 screen.
            Draw.fillRectAlpha(g, fadeColor | (fadeAlpha << 24), 0, 0, 240, 320);
            // When the fade is fully opaque and barSizes is set, the sprite layer is painted again
            // on top of the black. Only sprites stay visible.
            if (fadeAlpha >= 0xff && barSizes != null) {
                paintScene(g);
            }
        }

        // --- colour-flash overlay ---
        if (flashActive) {
            // This uses the same timing rule as the shake: the check comes before the increment,
            // and a duration of 0 or less flashes until cleared.
            if (flashDuration > 0 && flashElapsed >= flashDuration) {
                flashActive = false;
            }
            flashElapsed++;
        }
        if (flashActive) {
            // A negative second colour means single-colour mode, filling every even tick. With two
            // colours, A is drawn on ticks where tick % 4 == 0 and B where tick % 4 == 2. Odd
            // ticks show no overlay.
            if (flashColorB < 0) {
                if ((flashElapsed & 1) == 0) {
                    Draw.fillRectAlpha(g, flashColorA | (flashAlpha << 24), 0, 0, 240, 320);
                }
            } else if ((flashElapsed & 3) == 0) {
                Draw.fillRectAlpha(g, flashColorA | (flashAlpha << 24), 0, 0, 240, 320);
            } else if ((flashElapsed & 3) == 2) {
                Draw.fillRectAlpha(g, flashColorB | (flashAlpha << 24), 0, 0, 240, 320);
            }
        }

        // --- black bars closing in ---
        if (sweepActive) {
            int curX = sweepX;
            int curY = tickCounter;
            // A step count of 0 skips the animation and draws the bars at their final sizes
            // (sweepX and tickCounter) straight away.
            if (sweepStep > 0) {
                if (sweepElapsed < sweepStep) {
                    // Mode 0 grows the bars from zero. With sweepX = 40, step 10 and elapsed 5,
                    // the first bar is 20 px.
                    if (sweepVAlign == 0) {
                        curX = sweepX * sweepElapsed / sweepStep;
                        curY = tickCounter * sweepElapsed / sweepStep;
                    } else {
                        int dim = 0;
                        if (sweepHAlign == 0) {
                            // In the other mode the bars start by meeting in the middle and open
                            // out to their final sizes. With top/bottom bars, sweepX = tickCounter
                            // = 40: dim = (320 - 80) / 2 = 120. Both bars start at 160, covering
                            // the full 320 px, and shrink to 40.
                            dim = (320 - sweepX - tickCounter) >> 1;
                        } else if (sweepHAlign == 1) {
                            dim = (240 - sweepX - tickCounter) >> 1;
                        }
                        int sub = dim * sweepElapsed / sweepStep;
                        curX = sweepX + (dim - sub);
                        curY = tickCounter + (dim - sub);
                    }
                }
                sweepElapsed++;
            }
            g.setColor(0);
            // Alignment 0 gives top and bottom bars across the 240 px width. Alignment 1 gives
            // left and right bars down the 320 px height.
            if (sweepHAlign == 0) {
                g.fillRect(0, 0, 240, curX);
                g.fillRect(0, 320 - curY, 240, curY);
            } else if (sweepHAlign == 1) {
                g.fillRect(0, 0, curX, 320);
                g.fillRect(240 - curY, 0, curY, 320);
            }
        }

        // --- black bars opening out ---
        if (pulseActive && pulseDuration > 0) {
            if (pulseElapsed < pulseDuration) {
                // This reuses the sweep's sizes and alignment. The bars shrink linearly to
                // nothing: sweepX = 40, duration 10, elapsed 5 gives rW = 20.
                int rW = (sweepX - (sweepX * pulseElapsed / pulseDuration));
                int rH = (tickCounter - (tickCounter * pulseElapsed / pulseDuration));
                g.setColor(0);
                if (sweepHAlign == 0) {
                    g.fillRect(0, 0, 240, rW);
                    g.fillRect(0, 320 - rH, 240, rH);
                } else if (sweepHAlign == 1) {
                    g.fillRect(0, 0, rW, 320);
                    g.fillRect(240 - rH, 0, rH, 320);
                }
            } else {
                // The pulse clears itself on the first frame after the duration ends. Nothing is
                // drawn on that frame.
                pulseActive = false;
            }
            pulseElapsed++;
        }
    }

    /**
     * Repaints the whole sprite layer (no type filter).
     */
    public void paintScene(Graphics g) {
        paintDrawables(g, (byte) -1);
    }

    /**
     * Selection-sorts the sprite list by depth, then paints the sprites;
     * a non-negative filter paints only sprites of that type.
     */
    public void paintDrawables(Graphics g, byte filter) {
        if (drawables.isEmpty()) {
            return;
        }
        int n = drawables.size();
        // This selection sort runs in place on the shared list while painting. Element i is final
        // once chosen, so sprites are painted from the smallest y + sortOffset up, and
        // lower-placed sprites land on top. It costs O(n²) per frame.
        for (int i = 0; i < n; i++) {
            Sprite a = (Sprite) drawables.elementAt(i);
            if (a == null) {
                continue;
            }
            int minKey = a.y + a.sortOffset;
            int minIdx = i;
            if (i < n - 1) {
                Sprite b = null;
                for (int j = i + 1; j < n; j++) {
                    b = (Sprite) drawables.elementAt(j);
                    // Null slots are never chosen as a minimum and never moved. They keep their
                    // index and are skipped.
                    if (b == null) {
                        continue;
                    }
                    int key = b.y + b.sortOffset;
                    // A strict comparison means that on a tie the sprite already at i stays there.
                    if (key < minKey) {
                        minKey = key;
                        minIdx = j;
                    }
                }
                if (minIdx != i) {
                    Object tmp = drawables.elementAt(minIdx);
                    drawables.setElementAt(tmp, i);
                    drawables.setElementAt(a, minIdx);
                }
            }
            Sprite cur = (Sprite) drawables.elementAt(i);
            if (filter < 0) {
                // while the player is drawn on top, layer-0 sprites are skipped here
                if (!player.drawOnTop || cur.layer != 0) {
                    cur.paint(g, cameraX, cameraY, 0, 0);
                }
            } else if (cur.type == filter) {
                cur.paint(g, cameraX, cameraY, 0, 0);
            }
        }
    }

    /**
     * Gameplay HUD: menu and bag icons in the bottom corners plus the key hints.
     */
    public void paintHud(Graphics g) {
        GameEngine.paintOverlay(g);
        // Positions assume a 240x320 screen. The menu and bag icons sit 2 px from the bottom and
        // side edges.
        int hudY = 320 - menuImage.getHeight() - 2;
        String s = "1键神马";
        // The key-1 hint appears only when difficulty is non-zero.
        if (difficulty != 0) {
            g.drawImage(key1Image,
                    (50 + menuImage.getWidth()),
                    (318 - key1Image.getHeight()),
                    0);
        }
        String s2 = "7键任务";
        g.drawImage(key7Image,
                (240 - bagImage.getWidth() - 50 - key7Image.getWidth()),
                (318 - key1Image.getHeight()),
                0);
        Draw.drawImage(g, menuImage, 2, hudY, 0);
        Draw.drawImage(g, bagImage, 240 - bagImage.getWidth() - 2, hudY, 0);
    }

    // ------------------------------------------------------------------
    //  Input raw events
    // ------------------------------------------------------------------

    protected void keyPressed(int keycode) {
        // Input is handled right away on a press. A release only updates the key state.
        GameEngine.onKeyPressed(keycode);
        GameEngine.processInput();
    }
    protected void keyReleased(int keycode) {
        GameEngine.onKeyReleased(keycode);
    }
    // ------------------------------------------------------------------
    //  Input state queries forwarded to GameEngine
    // ------------------------------------------------------------------

    /** Key 4 or key 16 held. */
    public static  boolean isKeyLeft() {
        return GameEngine.checkKey(4, true) || GameEngine.checkKey(16, true);
    }
    /** Key 0 or key 13 held. */
    public static boolean isKeyFire() {
        return GameEngine.checkKey(0, true) || GameEngine.checkKey(13, true);
    }

    /** Key 1 or key 19 held. */
    public static boolean isKeyUp() {
        return GameEngine.checkKey(1, true) || GameEngine.checkKey(19, true);
    }

    /** Key 2 or key 15 held. */
    public static  boolean isKeyDown() {
        return GameEngine.checkKey(2, true) || GameEngine.checkKey(15, true);
    }

    /** Key 3 or key 17 held. */
    public static  boolean isKeyRight() {
        return GameEngine.checkKey(3, true) || GameEngine.checkKey(17, true);
    }

    // ------------------------------------------------------------------
    //  System notifications
    // ------------------------------------------------------------------

    public void hideNotify() {
        stopSong();
        // Losing visibility always stops the music. Outside action 31 it also raises pendingLoad.
        if (currentAction != 31) {
            pendingLoad = true;
        }
    }

    // ------------------------------------------------------------------
    //  Data parsing / loading
    // ------------------------------------------------------------------

    /** Parses "a,b,c;d,e,f" into a column-major short table. */
    public short[][] parseShortMatrix(String row) {
        String[] rows = StringSplitter.split(row, ';');
        // The number of columns comes from the first row. A longer row after it throws
        // ArrayIndexOutOfBoundsException, and a shorter one leaves zeros. For example,
        // "1,2,3;4,5,6" gives [[1,4],[2,5],[3,6]].
        short[][] outs = new short[StringSplitter.split(rows[0], ',').length][rows.length];
        for (int m = 0; m < rows.length; ++m) {
            String[] virtualKeyArray = StringSplitter.split(rows[m], ',');
            for (int n = 0; n < virtualKeyArray.length; ++n) {
                outs[n][m] = Short.parseShort(virtualKeyArray[n]);
            }
        }
        return outs;
    }

    public short[] parseShortArray(String row) {
        String[] split = StringSplitter.split(row, ',');
        short[] outs = new short[split.length];
        for (int m = 0; m < split.length; ++m) {
            // A non-numeric or out-of-range entry throws NumberFormatException to the caller.
            outs[m] = Short.parseShort(split[m]);
        }
        return outs;
    }

    public byte[] parseByteArray(String row) {
        String[] split = StringSplitter.split(row, ',');
        byte[] outs = new byte[split.length];
        for (int m = 0; m < split.length; ++m) {
            outs[m] = Byte.parseByte(split[m]);
        }
        return outs;
    }

    public void loadRecordsA(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // If the resource is missing, the first read fails and the error is only logged. The
            // static table is assigned after the count is read, so the previous table stays in
            // place.
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            // The table becomes visible before it is filled. A read error partway through leaves
            // trailing null entries.
            UnitData[] units = accounts = new UnitData[count];
            int m = 0;
            while (m < count) {
                units[m] = new UnitData();
                // Fields must be read in exactly the file's order and widths (short, UTF, byte).
                // Any change has to match the data file.
                units[m].id = dataInputStream.readShort();
                units[m].name = dataInputStream.readUTF();
                units[m].description = dataInputStream.readUTF();
                units[m].descriptionLines = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].intro = dataInputStream.readUTF();
                units[m].introLines = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].type = dataInputStream.readByte();
                units[m].maxHp = dataInputStream.readShort();
                units[m].maxMp = dataInputStream.readShort();
                units[m].attack = dataInputStream.readShort();
                units[m].defense = dataInputStream.readShort();
                units[m].magic = dataInputStream.readShort();
                units[m].resistance = dataInputStream.readShort();
                units[m].speed = dataInputStream.readByte();
                units[m].hitRate = dataInputStream.readShort();
                units[m].critRate = dataInputStream.readByte();
                units[m].dodge = dataInputStream.readShort();
                units[m].luck = dataInputStream.readShort();
                units[m].element = dataInputStream.readByte();
                units[m].exp = dataInputStream.readShort();
                units[m].hpGrowth = dataInputStream.readByte();
                units[m].mpGrowth = dataInputStream.readByte();
                units[m].attackGrowth = dataInputStream.readByte();
                units[m].defenseGrowth = dataInputStream.readByte();
                units[m].magicGrowth = dataInputStream.readByte();
                units[m].resistanceGrowth = dataInputStream.readByte();
                units[m].speedGrowth = dataInputStream.readByte();
                units[m].weaponType = dataInputStream.readByte();
                units[m].armorType = dataInputStream.readByte();
                // Each ';'-separated group becomes one row of shorts in skillTable.
                String[] tempArray = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].skillTable = new short[tempArray.length][];
                int m2 = 0;
                while (m2 < tempArray.length) {
                    units[m].skillTable[m2] = this.parseShortArray(tempArray[m2]);
                    ++m2;
                }
                ++m;
            }
        } catch (Exception ex) {
            Draw.logError(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
        }
    }

    public void loadRecordsB(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            // The read order and error behaviour match loadRecordsA. A failed read leaves null
            // entries in itemTable.
            ItemRecord[] items = GameCanvas.itemTable = new ItemRecord[count];
            int m = 0;
            while (m < count) {
                items[m] = new ItemRecord();
                items[m].id = dataInputStream.readShort();
                items[m].name = dataInputStream.readUTF();
                items[m].description = dataInputStream.readUTF();
                items[m].descriptionLines = StringSplitter.split(dataInputStream.readUTF(), ';');
                items[m].type = dataInputStream.readByte();
                items[m].target = dataInputStream.readByte();
                ++m;
            }
        } catch (Exception ex) {
            Draw.logError(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
        }
    }

    public void loadRecordsC(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            MonsterRecord[] monsters = buffTemplates = new MonsterRecord[count];
            int m = 0;
            while (m < count) {
                monsters[m] = new MonsterRecord();
                monsters[m].id = dataInputStream.readShort();
                monsters[m].name = dataInputStream.readUTF();
                monsters[m].description = dataInputStream.readUTF();
                monsters[m].descriptionLines = StringSplitter.split(dataInputStream.readUTF(), ';');
                monsters[m].exp = dataInputStream.readInt();
                monsters[m].hp = dataInputStream.readShort();
                monsters[m].mp = dataInputStream.readShort();
                monsters[m].attack = dataInputStream.readShort();
                monsters[m].level = dataInputStream.readByte();
                monsters[m].defense = dataInputStream.readShort();
                monsters[m].speed = dataInputStream.readByte();
                monsters[m].magic = dataInputStream.readShort();
                monsters[m].resistance = dataInputStream.readShort();
                monsters[m].element = dataInputStream.readByte();
                monsters[m].gold = dataInputStream.readShort();
                monsters[m].hitRate = dataInputStream.readByte();
                monsters[m].critRate = dataInputStream.readByte();
                monsters[m].dodgeRate = dataInputStream.readByte();
                monsters[m].dropRate = dataInputStream.readByte();
                monsters[m].dropItem = dataInputStream.readByte();
                monsters[m].aiType = dataInputStream.readByte();
                monsters[m].imageId = dataInputStream.readByte();
                monsters[m].scale = dataInputStream.readByte();
                // groups "key,value|k0,v0,k1,v1,..." separated by ';'
                String[] groups = StringSplitter.split(dataInputStream.readUTF(), ';');
                monsters[m].groupKeys = new byte[groups.length];
                monsters[m].groupValues = new byte[groups.length];
                byte[][] pairData = new byte[groups.length][];
                int m2 = 0;
                while (m2 < groups.length) {
                    String[] parts = StringSplitter.split(groups[m2], '|');
                    monsters[m].groupKeys[m2] = this.parseByteArray(parts[0])[0];
                    monsters[m].groupValues[m2] = this.parseByteArray(parts[0])[1];
                    pairData[m2] = this.parseByteArray(parts[1]);
                    ++m2;
                }
                // Pair rows are sized from the first group's count. A group with fewer numbers
                // throws, one with more is cut short, and an odd final number is dropped.
                monsters[m].pairKeys = new byte[groups.length][pairData[0].length / 2];
                monsters[m].pairValues = new byte[groups.length][pairData[0].length / 2];
                int m3 = 0;
                while (m3 < monsters[m].pairKeys.length) {
                    int m4 = 0;
                    while (m4 < monsters[m].pairKeys[m3].length) {
                        monsters[m].pairKeys[m3][m4] = pairData[m3][m4 * 2];
                        monsters[m].pairValues[m3][m4] = pairData[m3][m4 * 2 + 1];
                        ++m4;
                    }
                    ++m3;
                }
                // The escape rate and boss flag come after the group string in the record. Any
                // non-zero byte marks a boss.
                monsters[m].escapeRate = dataInputStream.readByte();
                if (dataInputStream.readByte() == 0) {
                    monsters[m].isBoss = false;
                } else {
                    monsters[m].isBoss = true;
                }
                ++m;
            }
        } catch (Exception ex) {
            Draw.logError(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.logError(closeEx);
            }
        }
    }

}
