package unnamed;

import com.zalsavel.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {

    public static final int STATE_CAMERA_MOVE = 4;
    public static final int STATE_WORLD = 5;
    public static final int STATE_NPC_MOVE = 6;
    public static final int STATE_SCRIPT_MENU = 9;
    public static final int STATE_INTRO = 10;
    public static final int STATE_BATTLE_OVER = 11;
    public static final int STATE_CHOICE = 13;
    public static final int STATE_DIALOG = 16;
    public static final int STATE_BATTLE = 20;
    public static final int STATE_ENCOUNTER = 21;
    public static final int STATE_MENU = 30;
    public static final int STATE_CHOICE2 = 32;

    public static final int VOLUME_SILENT = 0;
    public static final int VOLUME_LOUD = 100;

    public static final byte SCRIPT_IDLE = 0;
    public static final byte SCRIPT_SUSPENDED = 3;

    public static String gainMessage = "获得：\n";
    public static String lossMessage = "失去：\n";
    public static String learnSkillMessage = "习得技能：\n";
    public static String expGainLabel = "获得经验：";
    public static String goldGainLabel = "获得银两：";
    public static String joinBattleText = "加入队伍";
    public static String volumeLabel = "音乐";
    public static String cancelText = "否";
    public static String[] questChoices = {"接受任务", "拒绝任务"};
    public boolean busy;
    public static byte sceneState;
    public static byte defaultMode;
    int currentIndex;
    public static Animation currentScene;
    public int animLimit;
    public int animIndex;
    BattlePanel battlePanel;
    private Image backImage1;
    private Image backImage2;
    public boolean pendingLoad;
    public int tipIndex;
    private ScriptRunner scriptRunner;
    private String pendingScript;
    private String currentScript;
    private byte scriptMode;
    private byte dirState;
    private byte savedState;
    public static GameCanvas instance;
    public static GameMap gameMap;
    static int cameraX;
    static int cameraY;
    boolean fadeOut;
    int fadeAlpha;
    int[] barSizes;
    int coin;
    public static Item2[] itemTypes;
    public Player player;
    public static PlayerStats playerStats;
    public static Vector activeEffects = new Vector();
    public static Vector allSprites = new Vector();
    public static Vector obstacles = new Vector();
    public int posX;
    public int savedMapY;
    public static byte difficulty;
    int actionIndex;
    byte animType;
    int stepX, stepY, curX, curY, frame, originY;
    int fadeTimer;
    int prevCursorY;
    int moveFrame, moveFrames;
    Actor cursorTarget;
    int menuIndex;
    int elapsedFrames;
    int retryCount;
    int attackPower;
    int charWidth;
    int dodgeRate;
    int blinkLine;
    BattlePanel currentDialog;
    byte menuMode;
    Menu activeMenu;
    Vector effectList = new Vector();
    boolean battleEnabled;
    boolean eventPending;
    String eventCallback;
    Vector messages = new Vector();
    public boolean messageVisible;
    int actionCount;
    Item currentTask;
    BattlePanel confirmDialog;
    Menu confirmMenu;
    BattlePanel choiceDialog;
    Menu choiceList;
    boolean choiceResult;
    String currentSong;
    String nextScript;
    int frameIndex2;
    boolean fastMode;
    public static int defaultSpeed = 100;
    int camX;
    static int startLevel = 5;
    int bottomMargin = 232;
    BattlePanel hudPanel;
    boolean hiddenFlag;
    public static Image arrowImage;
    BattleScreen battleController;
    public static BattleManager audio;
    public int extraValue;
    int betCounter;
    public static final TextStyle NPC_TEXT_STYLE = new TextStyle(16777215, 0, (byte) 0);
    int effectLevel;
    int effectAlpha;
    Menu currentMenu;

    public static String[] itemNames = {"进入随身商店"
    };

    public static final int[] gradientColors = {-1049089, -1049089, -1049089, -1573633, -2622209, -3998721,
            -5441281, -6950145, -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};

    /**
     * Party size sets the enemy count: one member rolls between 1 and 3, larger parties between 2
     * and 4. Each enemy adds gold and exp to the two running totals in is.
     */
    public void settleBattleRewards() {
        int[] is = new int[2];
        int memberCount = 0;
        if (activeEffects.size() == 1) {
            memberCount = Draw.random(1, 3);
        } else {
            memberCount = Draw.random(2, 4);
        }
        Encounter[] ans = new Encounter[memberCount];
        for (int i1 = 0; i1 < memberCount; i1++) {
            ans[i1] = pickEncounter();
            MapDef def = ans[i1].def;
            // Gold scales with every ten player levels. With gold 20 at level 25 this gives 20 *
            // (2 + 1) = 60 before the final division by 10.
            int i3 = def.gold * (this.player.level / 10 + 1);
            if (def.goldBonus > 0) {
                i3 += Draw.random(i3, def.gold + def.goldBonus);
            }
            is[0] = is[0] + i3;
            // Exp is rolled per enemy and multiplied by the player level. A roll of 5 at level 12
            // adds 60, which becomes 6 after the division by 10.
            int a2 = Draw.random(def.exp, def.exp + def.expBonus);
            is[1] = is[1] + a2 * this.player.level;
        }
        is[0] = (is[0] / 10);
        is[1] = (is[1] / 10);
        if (is[0] > 0) {
            addLine(goldGainLabel + is[0]);
        }
        if (is[1] > 0) {
            addLine(expGainLabel + is[1]);
        }
        playerStats.money += is[0];
        boolean leveledUp = false;
        // Every party member gets the full exp total rather than a share. The level-up check is
        // strictly greater than expToNext.
        for (int i3 = 0; i3 < activeEffects.size(); i3++) {
            Player t1 = (Player) activeEffects.elementAt(i3);
            t1.exp += is[1];
            if (t1.exp > t1.expToNext) {
                leveledUp = true;
            }
        }
        // levelUp is called once on the lead player only, however many members crossed their
        // threshold.
        if (leveledUp == true) {
            this.player.levelUp();
        }
    }

    /**
     * Returns null when effectList is empty. With weights 30 and 50, a roll of 40 skips the first
     * entry (40 >= 30) and leaves 10, which picks the second.
     */
    public Encounter pickEncounter() {
        if (this.effectList.isEmpty()) {
            return null;
        }
        // Weighted pick; falls back to a uniform pick when the roll exceeds the total weight
        int roll = Draw.randomPercent();
        for (int i1 = 0; i1 < this.effectList.size(); i1++) {
            Encounter an1 = (Encounter) this.effectList.elementAt(i1);
            if (roll < an1.weight) {
                return an1;
            }
            roll -= an1.weight;
        }
        int a1 = Draw.random(0, this.effectList.size());
        return (Encounter) this.effectList.elementAt(a1);
    }

    /**
     * The empty check here means pickEncounter never returns null for the enemies built below.
     */
    public void startEncounter() {
        if (this.effectList.isEmpty()) {
            return;
        }
        int memberCount = 0;
        int i1 = 0;
        if (activeEffects.size() == 1) {
            memberCount = Draw.random(1, 3);
        } else {
            memberCount = Draw.random(2, 4);
        }
        Encounter[] ans = new Encounter[memberCount];
        i1 = 0;
        while (i1 < memberCount) {
            ans[i1] = pickEncounter();
            i1++;
        }
        startBattle(true, ans, null, false, 0);
    }

    public void startBattle(boolean recordState, Encounter[] ens, String followUpScript, boolean defeatFlag, int bgIndex) {
        this.player.prepareBattle();
        // The party is copied into an array, so the battle gets the members present at this
        // moment.
        Player[] ts = new Player[activeEffects.size()];
        activeEffects.copyInto(ts);
        battleController.start(ts, ens, followUpScript, defeatFlag, bgIndex);
        startTransition(BattleScreen.ENTER_EFFECT, effectLevel, effectAlpha);

        // The current song is kept in nextScript so updateBattle can play it again after a win.
        nextScript = currentSong;
        playSong("qitayewai");
        sceneState = STATE_BATTLE;
    }

    /**
     * Negative ids leave that slot empty. If all three are negative, nothing starts and the script
     * is not paused.
     */
    public void startBattleFromIds(int id1, int id2, int id3, int bgEffect, String followUpScript, boolean defeatFlag, int bgIndex) {
        Vector vector = new Vector();
        if (id1 >= 0) {
            vector.addElement(new Encounter(id1, -1, 0));
        }
        if (id2 >= 0) {
            vector.addElement(new Encounter(id2, -1, 0));
        }
        if (id3 >= 0) {
            vector.addElement(new Encounter(id3, -1, 0));
        }
        if (vector.size() == 0) {
            return;
        }
        Encounter[] ans = new Encounter[vector.size()];
        vector.copyInto(ans);
        // A negative bgEffect leaves the enemies without a modifier.
        if (bgEffect >= 0) {
            for (int i6 = 0; i6 < ans.length; i6++) {
                ans[i6].setModifier(bgEffect);
            }
        }
        startBattle(true, ans, followUpScript, defeatFlag, bgIndex);
        // The script is paused after the battle is set up. updateBattle resumes it when the fight
        // ends.
        pauseScript();
    }

    public void run() {
        long currentTimeMillis = System.currentTimeMillis();
        while (DoMidlet.instance.started) {
            if (!isShown()) {
                continue;
            }
            // Resources load in repeated calls until loadResources reports completion. Each pass
            // repaints so progress shows, and no game tick runs until loading is done.
            if (pendingLoad) {
                if (GameEngine.loadResources(10, true)) {
                    restartSong();
                    pendingLoad = false;
                }
                repaint();
                serviceRepaints();
                continue;
            }
            // A new script loads only while the runner is idle or suspended. A running script
            // advances only in the world state.
            if (scriptMode != SCRIPT_IDLE && scriptMode != SCRIPT_SUSPENDED) {
                if (sceneState == STATE_WORLD) {
                    scriptRunner.update();
                }
            } else if (this.pendingScript != null) {
                System.out.println("Run Script: " + this.pendingScript);
                if (this.scriptRunner == null) {
                    this.scriptRunner = new ScriptRunner(instance);
                }
                this.currentScript = this.pendingScript;
                this.pendingScript = null;
                this.scriptRunner.load("/script/" + this.currentScript);
                // Skipping the tick here lets the newly loaded script start on the next pass.
                continue;
            }
            try {
                currentTimeMillis = System.currentTimeMillis();
                tick();
                updateSound();
                Draw.tick();
                updateFrame();
                repaint();
                serviceRepaints();
            } catch (Throwable e1) {
                e1.printStackTrace();
            } finally {
                // Aim for 60 ms per frame, but always sleep at least 5 ms
                long l1 = 60L - (System.currentTimeMillis() - currentTimeMillis);
                if (l1 < 5L) {
                    l1 = 5L;
                }
                try {
                    // Fast mode ignores the frame budget and only yields for 1 ms.
                    if (fastMode) {
                        Thread.sleep(1L);
                    } else {
                        Thread.sleep(l1);
                    }
                } catch (InterruptedException e2) {
                }
            }
        }
        // Reached once started is cleared, for example by exitGame.
        DoMidlet.instance.shutdown();
    }

    public byte getState() {
        return this.scriptMode;
    }

    public void setState(byte mode) {
        this.scriptMode = mode;
    }

    void releaseImages2() {
        this.bgImage = null;
        this.backgroundImage = null;
        this.images = null;
        this.overlayImage1 = null;
        this.frameImage = null;
    }

    Image overlayImage1 = null;
    Image frameImage = null;
    private Image bgImage;
    Image backgroundImage = null;
    Image[] images;
    public static int frameIndex = 0;

    public void updateFrame() {
        this.currentIndex++;
        switch (sceneState) {
            case 0:
                // Each logo frame row holds its display time at index 6
                try {
                    Thread.sleep(battleFormations[frameIndex][6]);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                frameIndex++;
                // After the last logo frame, the game images load and the logo images are
                // released.
                if (frameIndex >= battleFormations.length) {
                    loadGameImages();
                    releaseImages2();
                }
                break;
            case 2:
                updateMainMenu();
                break;
            case STATE_CAMERA_MOVE:
                actionIndex++;
                savedState = sceneState;
                resumeScript();
                break;
            case STATE_WORLD:
                updateWorld();
                if (checkLevelUp()) {
                    runScript();
                }
                break;
            case STATE_NPC_MOVE:
                updateMove();
                break;
            case 7:
                updateSprites();
                updateBattleResult();
                break;
            case 8:
                audio.update();
                // The fly script variable decides the flying state once this sequence ends. The
                // state recorded in savedState is the one being left.
                if (audio.finished) {
                    if (ScriptRunner.getVar("fly") == 0) {
                        setFlying(false);
                    } else {
                        setFlying(true);
                    }
                    busy = false;
                    savedState = sceneState;
                    sceneState = defaultMode;
                    resumeScript();
                }
                break;
            case STATE_SCRIPT_MENU:
                if (currentDialog != null) {
                    if (menuMode == 5) {
                        updateSprites();
                    }
                    currentDialog.update();
                }
                break;
            case STATE_INTRO:
                updateIntro();
                break;
            case STATE_BATTLE_OVER:
                advanceTurnTimer();
                break;
            case 12:
                if (confirmDialog != null) {
                    confirmDialog.update();
                }
                if (confirmMenu != null) {
                    confirmMenu.update();
                }
                break;
            case STATE_CHOICE:
            case STATE_CHOICE2:
                if (choiceDialog != null) {
                    choiceDialog.update();
                }
                if (choiceList != null) {
                    choiceList.update();
                }
                break;
            case 14:
                if (activeMenu != null) {
                    activeMenu.update();
                }
                break;
            case STATE_DIALOG:
            case 17:
                if (hudPanel != null) {
                    hudPanel.update();
                }
                break;
            case STATE_BATTLE:
                updateBattle();
                break;
            case STATE_ENCOUNTER:
                updateEffect();
                break;
            case 22:
                updateSubScreen();
                break;
            case STATE_MENU:
                if (currentMenu != null) {
                    currentMenu.update();
                }
                break;
            case 37:
                if (animIndex < animLimit) {
                    animIndex++;
                } else {
                    animIndex = 0;
                }
                if (battlePanel != null) {
                    battlePanel.update();
                }
                break;
            default:
                break;
        }
        // These overlays update in every state, after the state-specific logic.
        this.updateTextBox();
        this.updateMessages();
        this.updateLines();
        Audio.update();
    }

    /**
     * A null or empty prompt shows only the option list, with no text box.
     */
    public void showChoice(String s1, String[] ss, boolean conditionA) {
        if (s1 == null) {
            choiceDialog = null;
        } else if (s1.length() == 0) {
            choiceDialog = null;
        } else {
            choiceDialog = new BattlePanel(s1, 190, GameEngine.font,
                    NPC_TEXT_STYLE, (byte) 1);
            choiceDialog.setPosition(100, GameEngine.font.getHeight(), 2);
        }
        int i1 = GameEngine.font.getHeight() + 5;
        choiceList = new Menu(ss, 120, i1, 3, GameEngine.font,
                true);
        choiceResult = conditionA;
        // lastchoice is reset to -1 before the list opens, so no selection is pending yet.
        ScriptRunner.setVar("lastchoice", -1);
        sceneState = STATE_CHOICE;
    }

    public void showTask(int params01, boolean conditionA) {
        Item ad1 = findQuestDef(params01);
        if (ad1 == null) {
            System.out.println("No Such Task: " + params01);
            return;
        }
        String text = ad1.name + "\n" + ad1.description;
        confirmDialog = new BattlePanel(text, 190, GameEngine.font,
                NPC_TEXT_STYLE, (byte) 1);
        confirmDialog.setPosition(100, GameEngine.font.getHeight(), 2);
        int i2 = GameEngine.font.getHeight() + 5;
        String[] options = questChoices;
        // When conditionA is true, only the accept option is offered.
        if (conditionA) {
            options = new String[1];
            options[0] = questChoices[0];
        }
        confirmMenu = new Menu(options, 120, i2, options.length,
                GameEngine.font);
        currentTask = ad1;
        // State 12 drives confirmDialog and confirmMenu in updateFrame.
        sceneState = 12;
    }

    public void addMessage(String s1) {
        this.messages.addElement(s1);
    }

    public void clearMessages() {
        this.messageVisible = false;
        this.actionCount = 0;
        this.messages.removeAllElements();
    }

    /**
     * The front message scrolls 4 px per frame. It is dropped once it has moved 240 px plus its
     * own width. A 60 px message lasts 76 frames, because 76 * 4 = 304 > 300. The next message
     * starts on the following call.
     */
    public void updateMessages() {
        String s1;
        if (messageVisible) {
            actionCount++;
            s1 = (String) messages.firstElement();
            if (actionCount * 4
                    > 240 + GameEngine.font.stringWidth(s1)) {
                messageVisible = false;
                messages.removeElementAt(0);
            }
        } else if (!messages.isEmpty()) {
            messageVisible = true;
            actionCount = 0;
        }
    }

    /**
     * Waits retryCount frames, then returns to the world and resumes the script.
     */
    public void advanceTurnTimer() {
        this.elapsedFrames++;
        updateSprites();
        if (elapsedFrames > retryCount) {
            GameEngine.resetKeys();
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }

    /**
     * Only live type 3 actors with aiState 0 take part. Touching one removes it and starts a
     * random encounter. Otherwise the actor chases the player while near and drops its target when
     * not.
     */
    public void checkTriggers() {
        if (this.player.locked) {
            return;
        }
        for (int i1 = 0; i1 < obstacles.size(); i1++) {
            Entity d1 = (Entity) obstacles.elementAt(i1);
            if (!d1.removed
                    && d1.type == 3) {
                Actor ag1 = (Actor) d1;
                if (!ag1.disabled
                        && ag1.aiState == 0) {
                    if (player.collidesWith(ag1)) {
                        ag1.removed = true;
                        startEncounter();
                    } else {
                        if (player.isNear(ag1)) {
                            ag1.setTarget(this.player);
                        } else {
                            ag1.setTarget((Actor) null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first triggered type 4 actor counts. eventPending is cleared, so eventCallback runs
     * once per arming.
     */
    public void checkEvents() {
        if (!eventPending) {
            return;
        }
        if (this.player.locked) {
            return;
        }
        Actor ag1;
        for (int i1 = 0; i1 < obstacles.size(); i1++) {
            Entity d1 = (Entity) obstacles.elementAt(i1);
            if (!d1.removed
                    && d1.type == 4) {
                ag1 = (Actor) d1;
                if (!ag1.isTriggeredBy(this.player)) {
                    continue;
                }
                eventPending = false;
                ag1.eventActive = false;
                setScriptPath(eventCallback);
                return;
            }
        }
    }

    public void updateBattle() {
        battleController.update();
        if (battleController.finished) {
            boolean ok = true;
            // A loss ends the run by reloading the game images and clearing state. A win, or a
            // battle with ignoreDefeat set, goes back to the world.
            if (!battleController.ignoreDefeat && battleController.result != BattleScreen.RESULT_WIN) {
                if (battleController.result == BattleScreen.RESULT_LOSE) {
                    stepScript();
                    try {
                        if (ScriptRunner.getVar("st") > 4) {
                            loadGameImages();
                            clearState();
                        } else {
                            loadGameImages();
                            clearState();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                playSong(nextScript);
                savedState = sceneState;
                sceneState = STATE_WORLD;
                if (this.resumeScript() == false) {
                    ok = true;
                } else {
                    ok = false;
                }
                // A follow-up script set on the battle is queued after the resume.
                if (battleController.followUpScript != null) {
                    ok = false;
                    this.setScriptPath(battleController.followUpScript);
                }
            }
        }
    }

    public void runScript() {
        this.runScriptText(levelUpMessages[this.tipIndex], (byte) 0, (byte) 0,
                false);
    }

    /**
     * A milestone is reached every ten levels. At level 20 with milestone 2, 20 / 10 - 2 == 0, so
     * tipIndex becomes 1 and milestone becomes 3. If several members match, the last one sets
     * tipIndex.
     */
    public boolean checkLevelUp() {
        boolean leveledUp = false;
        for (int i1 = 0; i1 < activeEffects.size(); i1++) {
            Player t1 = (Player) activeEffects.elementAt(i1);

            if (t1.level / 10 - t1.milestone == 0) {
                this.tipIndex = t1.milestone - 1;
                t1.milestone++;
                leveledUp = true;
            }
        }
        return leveledUp;
    }

    public void updateWorld() {
        updateSprites();
        checkTriggers();
        checkEvents();
        updatePlayerMovement();
        scrollTo(this.player, false);
    }

    /**
     * Mode 0 steps toward the target point (frame, originY) and clamps so it never overshoots.
     * Mode 1 adds a fixed step for moveFrames frames. Any other mode never finishes.
     */
    public void updateMove() {
        boolean flag = false;
        if (this.animType == 0) {
            if (this.curX < this.frame) {
                this.curX += this.stepX;
                if (this.curX > this.frame) {
                    this.curX = this.frame;
                }
            } else if (this.curX > this.frame) {
                this.curX -= this.stepX;
                if (this.curX < this.frame) {
                    this.curX = this.frame;
                }
            }
            if (this.curY < this.originY) {
                this.curY += this.stepY;
                if (this.curY > this.originY) {
                    this.curY = this.originY;
                }
            } else if (this.curY > this.originY) {
                this.curY -= this.stepY;
                if (this.curY < this.originY) {
                    this.curY = this.originY;
                }
            }
            if ((this.curX == this.frame) && (this.curY == this.originY)) {
                flag = true;
            }
        } else if (this.animType == 1) {
            if (this.moveFrame < this.moveFrames) {
                this.moveFrame += 1;
                this.curX += this.stepX;
                this.curY += this.stepY;
            } else {
                flag = true;
            }
        }
        setNpcBounds(this.curX, this.curY);
        gameMap.setCamera(cameraX, cameraY);
        updateSprites();
        if (flag == true) {
            GameEngine.resetKeys();
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }

    /**
     * obstacles is rebuilt from allSprites on every call. Type 3 sprites are left out while
     * battles are disabled.
     */
    public void refreshVisibleSprites() {
        obstacles.removeAllElements();
        for (int i1 = 0; i1 < allSprites.size(); i1++) {
            Entity d1 = (Entity) allSprites.elementAt(i1);
            if (d1 != null) {
                if (d1.removed
                        || (d1.type == 3
                        && !battleEnabled)) {
                    continue;
                }
                d1.update();
                if (d1.type == 1) {
                    Actor ag1 = (Actor) d1;
                    // An actor in aiState 2 that leaves the player's range has its AI reset.
                    if (ag1.aiState == 2) {
                        if (!player.isInRange(ag1)) {
                            ag1.resetAi();
                        }
                    }
                }
                // Once the fade is fully opaque, only sprites whose ids are listed in barSizes
                // stay. Otherwise, only sprites inside the 240x320 view at the camera stay.
                if (this.fadeOut
                        && this.fadeAlpha >= 255) {
                    if (this.barSizes != null) {
                        for (int i2 = 0; i2 < this.barSizes.length; i2++) {
                            if (d1.id == this.barSizes[i2]) {
                                obstacles.addElement(d1);
                                break;
                            }
                        }
                    }
                } else {
                    if (d1.isVisible(cameraX, cameraY, 240, 320)) {
                        obstacles.addElement(d1);
                    }
                }
            }
        }
    }

    public void updateSprites() {
        refreshVisibleSprites();
        if (cursorTarget != null) {
            scrollTo(cursorTarget, false);
        }
    }

    public void exitGame() {
        stopSong();
        DoMidlet.instance.started = false;
    }

    /**
     * Volume moves in steps of 20 and wraps around: down from 0 goes to 100, and up from 100 goes
     * to 0. The song is stopped or restarted only when the value actually changed.
     */
    public void adjustVolume() {
        int ac = this.frameIndex2;
        if (isKeyDown()) {
            if (this.frameIndex2 == VOLUME_SILENT) {
                this.frameIndex2 = VOLUME_LOUD;
            } else {
                this.frameIndex2 -= 20;
                if (this.frameIndex2 < VOLUME_SILENT) {
                    this.frameIndex2 = VOLUME_SILENT;
                }
            }
        } else if (isKeyRight()) {
            if (this.frameIndex2 == 100) {
                this.frameIndex2 = VOLUME_SILENT;
            } else {
                this.frameIndex2 += 20;
                if (this.frameIndex2 > VOLUME_LOUD) {
                    this.frameIndex2 = VOLUME_LOUD;
                }
            }
        }
        if (ac != this.frameIndex2) {
            if (this.frameIndex2 == VOLUME_SILENT) {
                stopSong();
            } else {
                restartSong();
            }
        }
    }

    /**
     * Draws a highlight behind the selected row, offset by selectedRow line heights, then the
     * menu, then its scrollbar.
     */
    public void drawGauge(Graphics g, Menu k1, int i1, int i2,
                          byte b1) {
        if (k1.getItemCount() <= 0) {
            return;
        }

        GameEngine.resetClip(g);
        int[] is = {16777215, 0, 2};
        int[] is1 = {16766322, 0, 2};
        int a1 = k1.getWidth();
        int b2 = k1.getHeight();
        int i3 = i1;
        int i4 = i2;
        g.setColor(7420929);
        int c1 = k1.getLineHeight();
        int i5 = i4 + k1.getSelectedRow() * c1;
        g.drawRect(i3 - 5, i5, a1 + 9, c1 - 1);

        g.fillRect(i3 - 3, i5 + 2, a1 + 6, c1 - 4);
        k1.paint(g, i3, i4, is, is1, b1);
        drawGaugeFill(g, k1, i3, i4, a1, b2);
    }

    /**
     * The scrollbar track is the frame height minus 2. The thumb is the track divided by the item
     * count, at least 3 px. With height 62 and 4 items, the track is 60 and the thumb 15.
     * Selecting item 3 puts the thumb at 45, and it is clamped so it ends inside the track.
     * drawGauge has already ensured the count is above zero.
     */
    private void drawGaugeFill(Graphics g, Menu k1,
                               int i1, int i2, int i3, int i4) {
        GameEngine.resetClip(g);
        int i5 = i1 + i3 + 7;
        int i6 = i2;
        int i7 = 6;
        int i8 = i4;
        Draw.drawRectFrame(g, i5, i6, i7, i8, 7420929, -1, true);
        int i9 = 4;
        int i10 = i8 - 2;
        int i11 = i10 / k1.getItemCount();
        if (i11 < 3) {
            i11 = 3;
        }
        int i12 = 1;
        int i13 = k1.getSelectedIndex() * i10
                / k1.getItemCount();
        if (i13 + i11 > i10) {
            i13 = i10 - i11;
        }
        Draw.drawRectFrame(g, i5 + i12, i6 + i13 + 1, i9, i11,
                16766322, -1, true);
    }

    public void drawVolumeBar(Graphics g, int i1,
                              int i2) {
        GameEngine.resetClip(g);
        // The panel is inset by i1 on both sides of the 240 px width.
        int i3 = 240 - (i1 << 1);
        int i4 = GameEngine.font.getHeight() + 20;
        drawFramedPanel(g, i1, i2, i3, i4,
                true);
        GameEngine.resetClip(g);
        // The number field is as wide as "100", so the layout does not shift as the value changes.
        int numberWidth =
                GameEngine.font.stringWidth("100");
        // The label, the number field and a 60 px gap are centred together inside the panel.
        int i5 = i1 + (i3 - (GameEngine.font.stringWidth(volumeLabel) + numberWidth
                + 60)) / 2;
        int i6 = i2 + (i4 - GameEngine.font.getHeight()) / 2;
        GameEngine.font.drawString(g, volumeLabel, i5, i6,
                16777215, 0,
                (byte) 2);
        // The label is drawn twice: plainly first, then with the gradient colours on top.
        GameEngine.font.drawGradientString(g, volumeLabel, i5, i6,
                gradientColors, (byte) 0);
        int i7 = i5 + GameEngine.font.stringWidth(volumeLabel)
                + 50;
        GameEngine.font.drawString(g, String.valueOf(frameIndex2),
                i7 + (numberWidth - GameEngine.font.stringWidth(String.valueOf(frameIndex2))) / 2, i6,
                16777215, 0,
                (byte) 2);
        int i8 = i6 + (GameEngine.font.getHeight() - 12) / 2
                + 2;
        // The arrows sit 11 px left of the number field and 2 px right of it.
        Draw.drawImageFrame(g, arrowImage, i7 - 11, i8, 5);
        Draw.drawImageFrame(g, arrowImage, i7 + numberWidth + 2, i8, 6);
    }

    /**
     * Returns null when no party member has this id.
     */
    public Player findPartyMember(int id) {
        for (int i1 = 0; i1 < activeEffects.size(); i1++) {
            Player t1 = (Player) activeEffects.elementAt(i1);
            if (t1.id == id) {
                return t1;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no party member has this id.
     */
    public int getMemberLevel(int id) {
        for (int i1 = 0; i1 < activeEffects.size(); i1++) {
            Player t1 = (Player) activeEffects.elementAt(i1);
            if (t1.id == id) {
                return t1.level;
            }
        }
        return -1;
    }

    public void updateSound() {
        // While hiddenFlag is set, all input is discarded.
        if (hiddenFlag) {
            GameEngine.flushKeys();
            return;
        }
        // Any key in the world cancels move mode 1 for the player.
        if (GameEngine.hasKeyInput()
                && sceneState == STATE_WORLD) {
            if (this.player.moveMode == 1) {
                this.player.setMoveMode((byte) 0);
            }
            GameEngine.resetKeys();
        }
    }

    public void showMenu() {
        int length = itemNames.length;
        String[] names = null;
        // On difficulty 2 the shared itemNames array is used directly. Otherwise the menu gets its
        // own copy.
        if (difficulty == 2) {
            names = itemNames;
        } else {
            length = itemNames.length;
            names = new String[itemNames.length];
            for (int i1 = 0; i1 < names.length; i1++) {
                names[i1] = itemNames[i1];
            }
        }

        currentMenu = new Menu(names, 130, GameEngine.font.getHeight() + 2, length, GameEngine.font);
        sceneState = STATE_MENU;
    }
}
