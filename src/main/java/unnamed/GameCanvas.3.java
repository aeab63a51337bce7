package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布：标题画面、存档读取、老虎机小游戏与全屏特效等。
 */
public class GameCanvas extends Canvas implements GameListener, Runnable
{
    public static String gainText = "\u83b7\u5f97\uff1a\n";
    public static String loseText = "\u5931\u53bb\uff1a\n";
    public static String silverText = "\u94f6\u4e24";
    public static String learnSkillText = "\u4e60\u5f97\u6280\u80fd\uff1a\n";
    public static String levelUpText = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String gainExpText = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    public static String gainSilverText = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
    public static String leaveTeamText = "\u79bb\u5f00\u961f\u4f0d";
    public static String musicText = "\u97f3\u4e50";
    public static String noText = "\u5426";
    public static String emptyText = "\u7a7a";
    public static String[] pauseMenuItems = {"\u8bb0\u5f55", "\u8bfb\u53d6", "\u8bbe\u5b9a", "\u56de\u4e3b\u83dc\u5355",
            "\u9000\u51fa\u6e38\u620f"};
    public static String[] equipMenuItems = {"\u88c5\u5907", "\u53d6\u6d88"};
    public static String[][] equippedMenuItems = {{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88"},
            {"\u5378\u4e0b", "\u53d6\u6d88"}};
    public static String[] useItemMenuItems = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};
    public static boolean soundEnabled = true;
    static int cameraX;
    static int cameraY;
    public static boolean isLoading;
    public boolean flying;
    public static GameCanvas instance;
    public static GameMap gameMap;
    public Vector eventList = new Vector();
    private byte scriptMode;
    int tickCounter;
    public static RoleDef[] accounts;
    public static NpcDef[] npcDefs;
    public static EnemyDef[] enemyDefs;
    public static EquipDef[] equipDefs;
    public static TaskDef[] taskDefs;
    public Player player;
    public static PlayerStats playerStats;
    public static Vector activeEffects = new Vector();
    public static Vector enemyTeams = new Vector();
    public static Vector drawables = new Vector();
    public String currentScript2;
    public static boolean autoMode;
    public static byte difficulty;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int menuIndex;
    int menuTop;
    int menuCount;
    int menuTimer;
    public AssetLoader assetLoader;
    Vector effectList = new Vector();
    public static Vector activeQuests = new Vector();
    byte saveFlag;
    int dialogX;
    int dialogY;
    int camX;
    int battleCount;
    public static String imageExt = ".png";
    public static String picDir = "/pic/";
    public static String actionPath = "/action/";
    public static Animation faceAnim;
    public static Image dzsImage;
    public static Image keyImage;
    public static Image arrowImage;
    public static Image arrowDownImage;
    public boolean autoBattle;
    public int effectLevel;
    public static int frameCounter = 0;
    int charWidth;
    int animTimer;
    public static Animation eventAnim;
    boolean loadedFromSave;
    public static byte currentAction;
    public static byte betPhase;
    byte betMode;
    public static final byte[] betWeightsLow = {30, 50, 20};
    public static final byte[] betWeightsHigh = {60, 30, 10};
    private String currentScript;
    private byte dirState;
    int betCounter;
    public String hintText;
    boolean confirmPressed = false;
    int introFrames = 0;
    private byte savedState;
    public Vector lineTexts;
    public Vector eventQueue;
    public int scrollPosX;
    public int lineTickCounter;
    Image tempImage;
    Image groundTile;
    public Image menuImage;
    public Image bagImage;
    private Image bgImage;

    public void loadGame(int slot) {
        stopScript();
        byte[] data = readSaveSlot(slot);
        if (data == null) {
            return;
        }

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // save format version
            int version = dis.readInt();
            // Only version 100 is read. Any other value leaves state as it was, apart from the
            // script stopped above.
            if (version == 100) {
                // Fields must be read in the exact order and widths they were written, since one
                // mismatch shifts every later read.
                int scriptVarsCount = dis.readInt();
                for (int i = 0; i < scriptVarsCount; i++) {
                    // Script variables are restored first because the fly mode below is decided
                    // from the "fly" variable.
                    ScriptRunner.setVar(dis.readUTF(), dis.readInt());
                }
                currentScript2 = dis.readUTF();
                saveFlag = dis.readByte();
                dialogX = dis.readInt();
                dialogY = dis.readInt();
                camX = dis.readInt();
                battleCount = dis.readInt();
                activeEffects.removeAllElements();
                int activePlayersCount = dis.readInt();
                for (int i = 0; i < activePlayersCount; i++) {
                    short originalId = dis.readShort();
                    Player p = new Player(findPlayerSlot(originalId));
                    for (int k = 0; k < p.equipSlots.length; k++) {
                        short skillId = dis.readShort();
                        // A negative id marks an empty equipment slot.
                        if (skillId >= 0) {
                            p.equipSlots[k] = findMonsterDef(skillId);
                        } else {
                            p.equipSlots[k] = null;
                        }
                    }
                    p.setLevel(dis.readShort());
                    int bagSize = dis.readInt();
                    for (int k = 0; k < bagSize; k++) {
                        int itemId = dis.readInt();
                        EquipDef item = findItemDef(itemId);
                        p.addItem(item);
                    }
                    p.hp = dis.readInt();
                    // mp is stored as an int but kept as a short, so a value outside the short
                    // range wraps.
                    p.mp = (short) dis.readInt();
                    p.maxHp = dis.readInt();
                    p.maxMp = dis.readInt();
                    p.attack = dis.readInt();
                    p.defense = dis.readInt();
                    p.speed = dis.readInt();
                    p.hitRate = dis.readInt();
                    p.dodgeRate = dis.readInt();
                    p.critRate = dis.readInt();
                    p.attackBonus = dis.readInt();
                    p.defenseBonus = dis.readInt();
                    p.speedBonus = dis.readInt();
                    p.hitBonus = dis.readInt();
                    p.dodgeBonus = dis.readInt();
                    p.critBonus = dis.readInt();
                    p.maxHpBonus = dis.readInt();
                    p.maxMpBonus = dis.readInt();
                    p.exp = dis.readInt();
                    // This runs after every base and bonus value is set, so it works from the full
                    // loaded state.
                    p.refreshStats();
                    addSlot(p);
                }
                enemyTeams.removeAllElements();
                int enemyPlayersCount = dis.readInt();
                // Enemy entries use the same layout as the active entries above.
                for (int i = 0; i < enemyPlayersCount; i++) {
                    short originalId = dis.readShort();
                    Player p = new Player(findPlayerSlot(originalId));
                    for (int k = 0; k < p.equipSlots.length; k++) {
                        short skillId = dis.readShort();
                        if (skillId >= 0) {
                            p.equipSlots[k] = findMonsterDef(skillId);
                        } else {
                            p.equipSlots[k] = null;
                        }
                    }
                    p.setLevel(dis.readShort());
                    int bagSize = dis.readInt();
                    for (int k = 0; k < bagSize; k++) {
                        int itemId = dis.readInt();
                        EquipDef item = findItemDef(itemId);
                        p.addItem(item);
                    }
                    p.hp = dis.readInt();
                    p.mp = (short) dis.readInt();
                    p.maxHp = dis.readInt();
                    p.maxMp = dis.readInt();
                    p.attack = dis.readInt();
                    p.defense = dis.readInt();
                    p.speed = dis.readInt();
                    p.hitRate = dis.readInt();
                    p.dodgeRate = dis.readInt();
                    p.critRate = dis.readInt();
                    p.attackBonus = dis.readInt();
                    p.defenseBonus = dis.readInt();
                    p.speedBonus = dis.readInt();
                    p.hitBonus = dis.readInt();
                    p.dodgeBonus = dis.readInt();
                    p.critBonus = dis.readInt();
                    p.maxHpBonus = dis.readInt();
                    p.maxMpBonus = dis.readInt();
                    p.exp = dis.readInt();
                    p.refreshStats();
                    enemyTeams.addElement(p);
                }
                flying = dis.readBoolean();
                soundEnabled = dis.readBoolean();
                // The first element of activeEffects becomes the player. If the vector is empty
                // here, firstElement throws and the catch below ends loading with the later fields
                // unread.
                player = (Player) activeEffects.firstElement();
                if (ScriptRunner.getVar("fly") == 0) {
                    setFlyMode(false);
                } else {
                    setFlyMode(true);
                }
                GameCanvas.this.addSprite(player);
                playerStats = new PlayerStats();
                playerStats.money = dis.readInt();
                playerStats.playTime = dis.readInt();
                short goodCount = dis.readShort();
                // A zero or negative count reads no entries.
                if (goodCount > 0) {
                    for (int i = 0; i < goodCount; i++) {
                        ObjectDef item = findSkillDef(dis.readShort());
                        short count = dis.readShort();
                        playerStats.addGoods(item, count);
                    }
                }
                short yzCount = dis.readShort();
                if (yzCount > 0) {
                    for (int i = 0; i < yzCount; i++) {
                        Item2 item = findMonsterDef(dis.readShort());
                        short count = dis.readShort();
                        playerStats.addEquipment(item, count);
                    }
                }
                // Quests are cleared first; only the task states listed in the save are then set.
                GameCanvas.activeQuests.removeAllElements();
                short taskCount = dis.readShort();
                if (taskCount > 0) {
                    for (int i = 0; i < taskCount; i++) {
                        int taskId = dis.readShort();
                        ActorSlot task = getTaskEntry(taskId);
                        task.state = dis.readByte();
                    }
                }
                autoBattle = dis.readBoolean();
                effectLevel = dis.readInt();
                autoMode = dis.readBoolean();
                difficulty = dis.readByte();
                // No count is stored for the names, so the save holds one name per entry of
                // accounts. accounts must therefore have the same length as when the save was
                // written.
                for (int i = 0; i < accounts.length; i++) {
                    accounts[i].name = dis.readUTF();
                }
            }
        } catch (Exception e) {
            // A read error is only printed, so the fields read before it stay applied.
            e.printStackTrace();
        } finally {
            // Both streams are closed even after a failed read.
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    int frame;
    private Image titleImage;
    Image bigPieceImage;
    Image smallPieceImage;
    Image[] diceImages;
    public static Image dotImage;
    Vector particles;
    int pulseTimer;
    int spawnTimer;

    public void loadTitleImages() {
        tempImage = null;

        bgImage = Draw.loadImage("/logo/biaoti.png");
        groundTile = Draw.loadImage("/logo/soundAsk.png");

        titleImage = Draw.loadImage("/pic/fengmian" + imageExt);
        dzsImage = Draw.loadImage("/pic/d_zs" + imageExt);
        introFrames = 0;
        confirmPressed = false;
        currentAction = 1;
    }

    public void loadGameImages() {
        clearImages();
        GameEngine.imageCache.clear();
        // Images are loaded only when missing, so repeated calls reuse the ones already held.
        if (titleImage == null) {
            titleImage = Draw.loadImage("/pic/fengmian" + imageExt);
        }
        if (bigPieceImage == null) {
            bigPieceImage = Draw.loadImage("/pic/dazi" + imageExt);
        }
        if (smallPieceImage == null) {
            smallPieceImage = Draw.loadImage("/pic/xiaozi" + imageExt);
        }
        if (diceImages == null) {
            diceImages = new Image[3];
            for (int i = 0; i < diceImages.length; i++) {
                diceImages[i] = Draw.loadImage("/pic/j" + i + imageExt);
            }
        }
        if (dotImage == null) {
            dotImage = Draw.loadImage("/pic/dian_f" + imageExt);
        }
        particles = new Vector();
        if (arrowImage == null) {
            arrowImage = Draw.loadImage("/pic/d_jt" + imageExt);
        }
        if (keyImage == null) {
            keyImage = Draw.loadImage("/pic/key0" + imageExt);
        }
        if (arrowDownImage == null) {
            arrowDownImage = Draw.loadImage("/pic/d_jt" + imageExt);
        }
        if (faceAnim == null) {
            String[] imageFiles = {"biaoqing"};
            faceAnim = GameCanvas.this.loadAnimation(actionPath, "face", imageFiles);
        }
        playSong("fengmian");
        GameEngine.initScreen();
        currentAction = 2;
    }

    public void loadDataFiles() {
        // The first table that throws stops the remaining ones from loading, and the error is only
        // logged.
        try {
            loadRoleDefs("/role.tbd");
            loadNpcDefs("/npc.tbd");
            loadEnemyDefs("/enemy.tbd");
            loadItemDefs("/skill.tbd");
            loadSkillDefs("/item.tbd");
            loadMonsterDefs("/equip.tbd");
            loadMapDefs("/drop.tbd");
            loadQuestDefs("/task.tbd");
            loadShopDefs("/xiuwei.tbd");
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    /**
     * Nulling these lets loadGameImages load them again on its next call.
     */
    public void releaseImages() {
        bigPieceImage = null;
        smallPieceImage = null;
        diceImages = null;
        titleImage = null;
    }

    public void resetSpawn() {
        // The delay is a multiple of 50, counted in calls to updateSpawn.
        pulseTimer = Draw.random(1, 4) * 50;
        spawnTimer = 0;
    }

    public void updateSpawn() {
        spawnTimer++;
        if (spawnTimer > pulseTimer) {
            // Each burst lands inside the rectangle from (120, 275) to (215, 310).
            GameCanvas.this.spawnParticles(120, 275, 95, 35);
            GameCanvas.this.resetSpawn();
        }
    }

    public void spawnParticles(int centerX, int centerY, int width, int height) {
        int count = Draw.random(5, 10);
        for (int i = 0; i < count; i++) {
            int typeIndex = Draw.random(0, 3);
            int targetX = Draw.random(centerX, centerX + width);
            int targetY = Draw.random(centerY, centerY + height);
            Particle p = new Particle(typeIndex, targetX, targetY);
            particles.addElement(p);
        }
    }

    public void updateParticles() {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.elementAt(i);
            if (p.finished) {
                particles.removeElementAt(i);
                // Step back so the element that shifted into this index is not skipped.
                i--;
            } else {
                p.update();
            }
        }
        GameCanvas.this.updateSpawn();
    }

    public void drawParticles(Graphics g) {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.elementAt(i);
            p.draw(g, cameraX, cameraY, 0, 0);
        }
    }

    public Image backImage;
    public Image gaugeImage;
    public Image hintImage;
    public Image key1Image;
    public Image key7Image;

    public void loadUiImages() {
        assetLoader = new AssetLoader("/res.pak");

        backImage = assetLoader.loadImage("/fanhui" + imageExt);
        menuImage = Draw.loadImage(picDir + "caidan" + imageExt);
        bagImage = Draw.loadImage(picDir + "jinnang" + imageExt);
        gaugeImage = Draw.loadImage(picDir + "xianping_s" + imageExt);
        hintImage = Draw.loadImage(picDir + "xianping" + imageExt);
        key1Image = Draw.loadImage(picDir + "num1" + imageExt);
        key7Image = Draw.loadImage(picDir + "num7" + imageExt);

        // An off-screen image of the 240 x 320 size that the drawing code in this class assumes.
        BattleScreen.background = Image.createImage(240, 320);
        lineTexts = new Vector();
        eventQueue = new Vector();
        scrollPosX = 0;
        lineTickCounter = 0;
    }

    public void clearState() {
        Audio.setMusic((byte) 0);

        gameMap = null;
        player = null;
        activeEffects.removeAllElements();
        clearSprites();
        GameEngine.imageCache.clear();
        // Runs after the map, player and caches are dropped, so their memory can be reclaimed.
        System.gc();
    }

    public void startGame(int slot) {
        releaseImages();
        loadUiImages();
        // The definition tables load before a save is read, because loadGame resolves stored ids
        // through them.
        loadDataFiles();
        clearSprites();
        // Variables are reset first so values from an earlier session do not survive; loadGame
        // then sets the saved ones.
        ScriptRunner.resetVars();
        isLoading = false;
        // A negative slot starts a new game from "start.s". Otherwise the script name stored in
        // the save is resumed.
        if (slot < 0) {
            loadedFromSave = false;
            newGame();
            setScriptPath("start.s");
        } else {
            loadedFromSave = true;
            loadGame(slot);
            setScriptPath(currentScript2);
        }
        System.err.println(new StringBuffer().append("scriptState:").append(scriptMode).toString());
    }

    public void newGame() {
        GameCanvas.activeQuests.removeAllElements();
        autoBattle = false;
        effectLevel = 0;
        enemyTeams.removeAllElements();
        activeEffects.removeAllElements();
        // The first entry of accounts is the starting character, so accounts must already be
        // loaded and non-empty.
        player = new Player(accounts[0]);
        player.init();
        GameCanvas.this.addSlot(player);
        GameCanvas.this.addSprite(player);
        playerStats = new PlayerStats();
        flying = true;
        autoMode = false;
        difficulty = 0;
    }

    public void startBet(String hint, byte mode) {
        betMode = mode;
        ballImages = new Image[3];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = Draw.loadImage(picDir + "ball" + i + imageExt);
        }
        // Frame 0 is the machine and frames 1 to 3 are the balls; updateBetRoll later swaps the
        // ball frames for the result.
        Image[] frames = new Image[4];
        frames[0] = Draw.loadImage(picDir + "laohuji" + imageExt);
        frames[1] = ballImages[0];
        frames[2] = ballImages[1];
        frames[3] = ballImages[2];
        betAnim = Animation.load(new StringBuffer().append(picDir).append("laohuji").append(".a2").toString(), frames);
        betCounter = 0;
        hintText = hint;
        // A null hint falls back to the default start prompt.
        if (hintText == null) {
            hintText = "确定键开始！";
        }
        currentAction = 22;
        betPhase = 0;
    }

    public void beginBet(String hint, byte mode) {
        startBet(hint, mode);
        // The script stays paused until the player confirms in phase 2.
        pauseScript();
    }

    public void updateBetRoll() {
        if (betAnim == null) {
            return;
        }
        betCounter++;
        // The roll lasts until the counter passes the frame count of action 1; only then is the
        // result picked and shown.
        if (betPhase == 1 && betCounter > betAnim.actions[1].frameCount) {
            byte[] weights;
            // Mode 0 gives the all-alike result a weight of 20 out of 100. Any other mode uses the
            // high table, where all-alike gets 10 and all-different gets 60.
            if (betMode == 0) {
                weights = betWeightsLow;
            } else {
                weights = betWeightsHigh;
            }
            // 0: all different, 1: two alike, 2: all alike
            int outcome = Draw.weightedRandom(weights, true);
            int[] ballValues = new int[3];
            if (outcome == 2) {
                int r = Draw.random(0, 3);
                ballValues[2] = r;
                ballValues[1] = r;
                ballValues[0] = r;
            } else if (outcome == 1) {
                ballValues[0] = Draw.random(0, 3);
                ballValues[1] = Draw.random(0, 3);
                if (ballValues[0] != ballValues[1]) {
                    // The first two differ, so copying one of them leaves exactly two alike.
                    ballValues[2] = ballValues[Draw.random(0, 2)];
                } else {
                    // Here the first two balls match, so the third is shifted by 1 or 2 modulo 3
                    // to differ from them. For example, 2,2 gives a third ball of 0 or 1, leaving
                    // exactly two alike.
                    ballValues[2] = (ballValues[0] + Draw.random(1, 3)) % 3;
                }
            } else {
                // A step of 1 or 2, added twice modulo 3, reaches all three values. For example,
                // start 1 with step 2 gives 1,0,2.
                int step = Draw.random(1, 3);
                ballValues[0] = Draw.random(0, 3);
                ballValues[1] = (ballValues[0] + step) % 3;
                ballValues[2] = (ballValues[1] + step) % 3;
            }
            // The script reads the result from this variable once it resumes.
            ScriptRunner.setVar("lastBet", outcome);
            for (int i = 0; i < 3; i++) {
                // Animation frames 1 to 3 are the three balls, in the order startBet loaded them,
                // so each is replaced with its chosen image.
                betAnim.setImage(i + 1, ballImages[ballValues[i]]);
            }
            betCounter = 0;
            betPhase = 2;
        }
    }

    public void updateBetPhase() {
        if (betPhase == 0) {
            if (GameCanvas.this.isKeyLeft()) {
                betCounter = 0;
                betPhase = 1;
            }
        } else if (betPhase == 2) {
            // The confirm key is taken in phase 2 even before the continue prompt is drawn.
            if (GameCanvas.this.isKeyLeft()) {
                // With betAnim null, updateBetRoll and drawBet return early from then on.
                betAnim = null;
                // The bet action is kept in savedState before switching to action 5 and resuming
                // the script.
                savedState = currentAction;
                currentAction = 5;
                resumeScript();
            }
        }
    }

    public void drawBet(Graphics g) {
        if (betAnim == null) {
            return;
        }
        renderFrame(g);
        GameEngine.resetClip(g);
        Draw.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
        int x = -1;
        int y = 60;
        if (betPhase == 0) {
            betAnim.drawLoop(g, 0, betCounter - 1, x, y, false);
            // The hint shows on two ticks out of every four, which makes it blink.
            if ((betCounter & 3) < 2) {
                GameEngine.resetClip(g);
                // (240 - width) >> 1 centres the text on the 240-pixel-wide screen; a 100-pixel
                // string starts at x 70.
                GameEngine.font.drawText(g, hintText, (240 - GameEngine.font.stringWidth(hintText)) >> 1, y + 150,
                        0x00FFFF00, 0x00000000, (byte) 1);
            }
        } else if (betPhase == 1) {
            betAnim.draw(g, 1, betCounter - 1, x, y, false);
        } else if (betPhase == 2) {
            betAnim.draw(g, 2, betCounter - 1, x, y, false);
            // The continue prompt appears only after the reveal animation has played through.
            if (betCounter > betAnim.actions[2].frameCount) {
                GameEngine.resetClip(g);
                GameEngine.font.drawTextStyled(g, "确定键继续！",
                        (240 - GameEngine.font.stringWidth("确定键继续！")) >> 1, y + 150,
                        0x00FFFF00, 0x00000000, 1, (byte) 1);
            }
        }
    }

    public void startEffect() {
        String[] imageFiles = {"eff17", "eff5", "eff6"};
        eventAnim = GameCanvas.this.loadAnimation(actionPath, "eff17", imageFiles);
        animTimer = 0;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (!sprite.dead && sprite.type == 3) {
                Monster monster = (Monster) sprite;
                // Only monsters not already being hit are marked; updateEffect finishes them once
                // the animation ends.
                if (monster.hitState == 0) {
                    // Shift binds more loosely than minus, so this is (240 - width) >> 1. A
                    // 40-pixel-wide monster is placed 100 pixels right of cameraX.
                    monster.playEffectAt((cameraX + (240 - monster.width >> 1)), cameraY + (320 / 2),
                            eventAnim.actions[0].frameCount);
                    monster.pendingKill = true;
                }
            }
        }
        currentAction = 21;
    }

    public void beginEffect() {
        startEffect();
        autoBattle = true;
        effectLevel = 5;
        // The script stays paused until updateEffect resumes it after the animation.
        pauseScript();
    }

    public void updateEffect() {
        GameCanvas.this.updateSprites();
        animTimer++;
        if (animTimer > eventAnim.actions[0].frameCount) {
            for (int i = 0; i < drawables.size(); i++) {
                Sprite sprite = (Sprite) drawables.elementAt(i);
                if (!sprite.dead && sprite.type == 3) {
                    Monster monster = (Monster) sprite;
                    // Each marked monster settles rewards once. Setting dead and clearing
                    // pendingKill keeps it out of later passes.
                    if (monster.pendingKill) {
                        GameCanvas.this.settleBattleRewards();
                        monster.dead = true;
                        monster.pendingKill = false;
                    }
                }
            }
            // The effect action is kept in savedState before switching to action 5 and resuming
            // the script.
            savedState = currentAction;
            currentAction = 5;
            resumeScript();
        }
    }

    public void drawEffect(Graphics g) {
        renderFrame(g);
        if (eventAnim != null) {
            eventAnim.drawLoop(g, 0, animTimer - 1, 120, 213, false);
        }
    }

    public void addBubble(int worldX, int worldY, int spriteIndex) {
        Encounter bubble = new Encounter(worldX, worldY, spriteIndex);
        effectList.addElement(bubble);
    }

    public static Animation betAnim;
    public static Image[] ballImages;
    public static int maxEnemies = 100;
    public static int maxParticles = 10;
}
