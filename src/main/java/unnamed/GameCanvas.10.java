package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// 主游戏 Canvas：脚本、任务、队伍、NPC 与对话框。
public class GameCanvas extends Canvas implements GameListener, Runnable {

    private static final int SCRIPT_PHASE_RUN = 2;
    private static final int STATE_TEXT_BOX = 9;

    public static String gainPrefix = "获得：\n";
    public static String lossPrefix = "失去：\n";
    public static String silverLabel = "银两";
    public static String skillLearnPrefix = "习得技能：\n";
    public static String levelUpPrefix = "等级提升：";
    public static String expGainPrefix = "获得经验：";
    public static String silverGainLabel = "获得银两：";
    public static String joinTeamText = "加入队伍";
    public static String leaveTeamText = "离开队伍";
    public static String noLabel = "否";
    public static String emptyText = "空";
    public static String[] equipOptions = {"装备", "取消"};
    public static String[] itemUseLabels = {"使用物品", "取消"};
    public static byte sceneState;
    public static byte betPhase;
    public static byte defaultMode;
    public int selectedIndex;
    private Image cachedImage;
    int tickCount = 0;
    private ScriptRunner scriptRunner;
    private String hintText2;
    private String currentScript;
    private byte scriptPhase;
    private byte scriptMode;
    private byte savedState;
    public static GameMap gameMap;
    public Vector eventList = new Vector();
    static int cameraX;
    static int cameraY;
    int[] params;
    int stepCount;
    public static Item2[] itemTypes;
    public static QuestSlot[] questSlots;
    public Player player;
    public static PlayerStats playerStats;
    public static Vector activeEffects = new Vector();	//在场的角色
    public static Vector enemyTeams = new Vector();	//不在场的角色
    public static Vector allSprites = new Vector();
    public static Vector obstacles = new Vector();
    public String mapName;
    public String caption;
    public String currentScript2;
    public int savedPlayerX;
    public int posX;
    public byte savedDirection;
    public int savedMapX;
    public int savedMapY;
    public boolean hasSavedPosition;
    int actionIndex;
    byte moveMode;
    int moveTargetX;
    int moveTargetY;
    int cursorX;
    int cursorY;
    int moveStartX;
    int moveStartY;
    int prevCursorX;
    int prevCursorY;
    int moveProgress;
    int moveSpeed;
    Monster cursorTarget;
    Image overlayImage;
    int countdownValue;
    int countdownTarget;
    public static final TextStyle whiteStyle = new TextStyle(16777215, 0, (byte) 2);
    int textIndex;
    TextPager scrollList;
    int attackPower;
    String lineText;
    int defensePower;
    boolean faceLeft;
    Animation portrait;
    int charWidth;
    int cursorCol;
    int[] pageCharCounts = new int[2];
    int pageCharTotal;
    boolean firstTapPending;
    boolean needsRelayout;
    int blinkTimer;
    int blinkInterval;
    int blinkDuration;
    public AssetLoader assetLoader;
    public static final TextStyle bubbleStyle = new TextStyle(16777215, 0, (byte) 0);
    byte dialogStyle;
    boolean hasIcon;
    boolean autoAdvance;
    BattlePanel currentDialog;
    Vector dialogQueue = new Vector();
    // 每条排队的对话依次存入样式、按键方式和自动推进三项
    Vector dialogFlagQueue = new Vector();
    byte menuMode;
    Vector effectList = new Vector();
    Hashtable cellText = new Hashtable();
    boolean autoBattle2;
    boolean layoutDirty;
    boolean battleEnabled;
    private int lastTileX;
    private int lastTileY;
    public static int sharedCounter = 0;
    int scrollOffset;
    public static Vector activeQuests = new Vector();
    int frameIndex;
    public static int defaultSpeed = 100;
    boolean loadedFromSave;
    byte saveFlag;
    int loadPlayerX;
    int loadPlayerY;
    int counter;
    int battleCount;
    int camX;
    int layoutWidth = 232;
    String[] wrappedLines;
    public static String imageExt = ".png";
    public int extraValue;

    public void updateQuest(int id, boolean show) {
        ActorSlot entry = this.getTaskEntry(id);
        if (show && entry != null) {
            this.showBubble("更新任务：" + entry.quest.name, (byte)0, (byte)0, false);
            // The bubble is queued first so sceneState is already 9 when the pause is recorded.
            // dismissDialog later sets savedState to 9, which lets resumeScript match.
            this.pauseScript();
        }
    }

    public ActorSlot removeQuestById(int questId) {
    	Item item = findQuestDef(questId);
    	if (item == null) {
    		return null;
    	}
    	return removeQuest(item);
    }

    public ActorSlot removeQuest(Item quest) {
    	int n = 0;
    	while (n < activeQuests.size()) {
    		ActorSlot entry = (ActorSlot)activeQuests.elementAt(n);
    		// Matches on quest id, not object identity, and removes only the first match.
    		if (entry.quest.id == quest.id) {
    			activeQuests.removeElementAt(n);
    			return entry;
    		}
    		n++;
    	}
    	return null;
    }

    public ActorSlot markQuestAccepted(int questId) {
        ActorSlot slot = this.findQuestById(questId);
        if (slot != null) {
            slot.state = (byte)1;
        }
        return slot;
    }

    public ActorSlot markQuestComplete(int id) {
        ActorSlot entry = this.findQuestById(id);
        if (entry != null) {
            entry.state = 2;
        }
        return entry;
    }

    public void completeQuest(int questId, boolean show) {
        ActorSlot entry = this.markQuestComplete(questId);
        if (show && entry != null) {
            this.showBubble("完成任务：" + entry.quest.name, (byte)0, (byte)0, false);
            this.pauseScript();
        }
    }

    public ActorSlot findQuestById(int id) {
        int n = 0;
        while (n < activeQuests.size()) {
            ActorSlot entry = (ActorSlot)activeQuests.elementAt(n);
            if (entry.quest.id == id) {
                return entry;
            }
            ++n;
        }
        return null;
    }

    public byte getQuestState(int questId) {
        ActorSlot entry = this.findQuestById(questId);
        // -1 means the quest is not in activeQuests. markQuestAccepted sets 1 and
        // markQuestComplete sets 2.
        if (entry == null) {
            return -1;
        }
        return entry.state;
    }

    public void clearSprites() {
        obstacles.removeAllElements();
        allSprites.removeAllElements();
    }

    public void addSprite(Sprite obj) {
        allSprites.addElement(obj);
    }

    // 在场的队友
    public void activateSlot(int sortID) {
        try {
            // Does nothing if a member with this sortId is already active, so a member is never
            // added twice.
            boolean found = false;
            int n = 0;
            while (n < activeEffects.size()) {
                if (((Player)activeEffects.elementAt(n)).sortId == sortID) {
                    found = true;
                    break;
                }
                n++;
            }
            if (!found) {
                UnitData unit = GameCanvas.findPlayerSlot(sortID);
                if (unit == null) {
                    // An unknown sortId is an error, not a silent skip.
                    throw new Exception("No Such SortID: " + sortID);
                }
                Player slot = null;
                boolean bl = false;
                // A member benched by deactivateSlot is taken back from enemyTeams, so the same
                // Player object returns. A new Player is built only when none is found.
                if (!enemyTeams.isEmpty()) {
                	int i = 0;
                	while (i < enemyTeams.size()) {
                		Player candidate = (Player)enemyTeams.elementAt(i);
                		if (candidate.sortId == sortID) {
                			slot = candidate;
                			enemyTeams.removeElementAt(i);
                			bl = true;
                			break;
                		}
                		i++;
                	}
                }
                if (!bl) {
                    slot = new Player(unit);
                }
                activeEffects.addElement(slot);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void addSlot(Player obj) {
        boolean found = false;
        int n = 0;
        while (n < activeEffects.size()) {
            if (((Player)activeEffects.elementAt(n)).sortId == obj.sortId) {
                found = true;
                break;
            }
            ++n;
        }
        if (!found) {
            activeEffects.addElement(obj);
        }
    }

    public void deactivateSlot(int sortID) {
        boolean found = false;
        int n = 0;
        while (n < activeEffects.size()) {
            if (((Player)activeEffects.elementAt(n)).sortId == sortID) {
                found = true;
                break;
            }
            ++n;
        }
        if (found) {
            Player unit = (Player)activeEffects.elementAt(n);
            int i = 0;
            while (i < player.equipSlots.length) {
                if (unit.equipSlots[i] != null) {
                    unit.setSlot(i, null);
                    playerStats.returnItem(unit.equipSlots[i], 1);
                }
                ++i;
            }
            // The unit moves to enemyTeams, where activateSlot looks first when it rejoins.
            enemyTeams.addElement(unit);
            activeEffects.removeElementAt(n);
        }
    }

    public Monster findNpcById(int npcID) {
        // Negative ids never match, and id 0 always means the player, without searching the sprite
        // list.
        if (npcID < 0) {
            return null;
        }
        if (npcID == 0) {
            return player;
        }
        Sprite sprite;
        // Searches from the end, so with duplicate ids the most recently added sprite wins.
        int i = allSprites.size() - 1;
        while (i >= 0) {
            sprite = (Sprite)allSprites.elementAt(i);
            if (sprite != null && sprite instanceof Monster && ((Monster)sprite).id == npcID) {
                return (Monster)sprite;
            }
            --i;
        }
        System.out.println("No Such Npc: " + npcID);
        return null;
    }

    public boolean addNpcBySort(int npcId, int sortId, byte dir, int x, int y, String speech) {
        try {
            ItemRecord record = GameCanvas.findItemSlot(sortId);
            if (record == null) {
                throw new Exception("No Such SortID: " + sortId);
            }
            return this.addNpc(npcId, record, dir, x, y, speech);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public boolean addNpc(int npcId, ItemRecord record, byte dir, int x, int y, String speech) {
    	Monster npc = new Monster(npcId, record, x, y, dir);
        this.setSpeech(npc, speech);
        this.addSprite(npc);
        return npc.placed;
    }

    public void showDialog(String text, byte style) {
        this.showBubble(text, (byte)1, style, false);
    }

    public void showBubble(String text, byte align, byte style, boolean bl) {
        this.queueBubble(text, align, style, bl, false);
    }

    public void queueBubble(String lines, byte align, byte style, boolean bl, boolean bl2) {
    	BattlePanel npc = new BattlePanel(lines, 220, GameEngine.font, bubbleStyle, align);
        if (style == 0) {
            int maxLines = 5;
            // Up to five lines are laid out at their full height. Longer text is held to five
            // lines, for example 5 * 16 = 80 pixels with 16-pixel lines, and uses the other layout
            // mode.
            if (npc.lineCount() <= maxLines) {
                npc.layout(GameEngine.font.lineHeight() * npc.lineCount(), GameEngine.font.lineHeight(), 0);
            } else {
                npc.layout(GameEngine.font.lineHeight() * maxLines, GameEngine.font.lineHeight(), 2);
            }
        } else if (style == 2) {
            // Style 2 grows with the text up to 310 pixels. Style 1 always uses 270. Any other
            // style is left without a layout call.
            if (GameEngine.font.lineHeight() * npc.lineCount() > 310) {
                npc.layout(310, GameEngine.font.lineHeight(), 2);
            } else {
                npc.layout(GameEngine.font.lineHeight() * npc.lineCount(), GameEngine.font.lineHeight(), 0);
            }
        } else if (style == 1) {
            npc.layout(270, GameEngine.font.lineHeight(), 2);
        }
        if (this.currentDialog == null) {
            this.currentDialog = npc;
            this.dialogStyle = style;
            this.hasIcon = bl;
            this.autoAdvance = bl2;
            if (this.autoAdvance) {
                this.currentDialog.setAlign(2);
            }
        } else {
            this.dialogQueue.addElement(npc);
            // Each queued bubble adds exactly three entries here, in the order dismissDialog reads
            // them back. dialogQueue and dialogFlagQueue must stay in step: three flags per queued
            // panel.
            this.dialogFlagQueue.addElement(new Byte(style));
            this.dialogFlagQueue.addElement(new Boolean(bl));
            this.dialogFlagQueue.addElement(new Boolean(bl2));
        }
        // menuMode holds the state to return to once the last bubble closes. It is saved only when
        // not already in the text box, so a second bubble queued on top does not overwrite it with
        // 9.
        if (sceneState != STATE_TEXT_BOX) {
            menuMode = sceneState;
        }
        sceneState = STATE_TEXT_BOX;
    }

    public void advanceText() {
        if (this.scrollList == null || !GameCanvas.isKeyLeft() && !GameCanvas.isKeyUp()) {
            return;
        }
        // The first accepted key press only arms the page, and the second one turns it. Each turn
        // advances two lines, matching the two entries of pageCharCounts.
        if (!this.firstTapPending) {
            this.firstTapPending = true;
            return;
        }
        this.textIndex += 2;
        // Past the last line, the portrait and pager are cleared and the scene goes to state 5.
        // savedState records the text state (7) so resumeScript can match the pause made in
        // showPortrait.
        if (this.textIndex >= this.scrollList.lineCount()) {
            this.portrait = null;
            this.scrollList.reset();
            GameEngine.resetInput();
            this.savedState = sceneState;
            sceneState = 5;
            this.resumeScript();
        } else {
            this.loadTextPage();
        }
    }

    public void loadTextPage() {
        this.pageCharTotal = 0;
        int i = 0;
        while (i < 2) {
            if (this.textIndex + i >= this.scrollList.lineCount()) {
                this.pageCharCounts[i] = 0;
            } else {
                // Characters on this line are its pixel width divided by charWidth. For example,
                // 180 / 12 = 15. Lines beyond the end count as 0.
                this.pageCharCounts[i] = this.scrollList.lineWidth(this.textIndex + i) / this.charWidth;
            }
            this.pageCharTotal += this.pageCharCounts[i];
            ++i;
        }
        this.cursorCol = 0;
        this.firstTapPending = false;
    }

    public void dismissDialog() {
        if (this.currentDialog == null) {
            return;
        }
        boolean bl = false;
        if (this.hasIcon) {
            // With an icon, only key 11 closes the bubble. Without one, key 10 or left closes it.
            if (GameEngine.consumeKey(11, true)) {
                bl = true;
            }
        } else if (GameEngine.consumeKey(10, true) || GameCanvas.isKeyLeft()) {
            bl = true;
        }
        if (bl) {
            this.currentDialog = null;
            // sceneState stays in the text box until the queue is empty. Queued bubbles are shown
            // first-in, first-out.
            if (this.dialogQueue.isEmpty()) {
                this.savedState = sceneState;
                sceneState = this.menuMode;
                this.resumeScript();
            } else {
                this.currentDialog = (BattlePanel)this.dialogQueue.firstElement();
                this.dialogQueue.removeElementAt(0);
                // Pops the three flags in the same order queueBubble pushed them: style, then
                // hasIcon, then autoAdvance. Changing either side's order casts a Boolean to Byte,
                // or the reverse, and throws.
                this.dialogStyle = (Byte)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                this.hasIcon = (Boolean)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                this.autoAdvance = (Boolean)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                if (this.autoAdvance) {
                    this.currentDialog.setAlign(2);
                }
            }
        }
    }

    public Animation loadAnimation(String idleImage, String useImage, String[] useEffectImage) {
        // Names are joined without separators: "npc" and "1" give "npc1.a2", and each frame name
        // gets imageExt appended.
        String idleName = idleImage + useImage + ".a2";
        String[] frameNames = new String[useEffectImage.length];
        int i = 0;
        while (i < frameNames.length) {
        	frameNames[i] = idleImage + useEffectImage[i] + GameCanvas.imageExt;
            ++i;
        }
        return Animation.load(idleName, frameNames);
    }

    public void startCountdown(int targetValue) {
        GameEngine.resetInput();
        countdownValue = 0;
        countdownTarget = targetValue;
        sceneState = 11;
    }

    //map text
    public void setCellText(int x, int y, String text) {
    	// Key is row-major: with width 30, cell (4, 2) becomes 2 * 30 + 4 = 64. x must stay within
    	// 0..width-1, or the key collides with another row's cell; (30, 1) gives the same 60 as
    	// (0, 2). Keys depend on the map width at call time.
    	Integer key = new Integer(y * gameMap.width + x);
        if (text == null) {
            this.cellText.remove(key);
            return;
        }
        // Null and empty text both remove the entry, so getCellText never returns an empty string
        // set here.
        if (text.length() == 0) {
            this.cellText.remove(key);
            return;
        }
        this.cellText.put(key, text);
    }

    public void fillCellText(int startX, int startY, int endX, int endY, String text) {
        int x = startX;
        // Bounds are inclusive on both ends. A start past its end does nothing.
        while (x <= endX) {
            int y = startY;
            while (y <= endY) {
                this.setCellText(x, y, text);
                ++y;
            }
            ++x;
        }
    }

    public String getCellText(int x, int y) {
    	Integer key = new Integer(y * gameMap.width + x);
        return (String)this.cellText.get(key);
    }

    public void setNpcText(int npcId, String text) {
    	Monster npc = this.findNpcById(npcId);
        if (npc != null) {
            this.setSpeech(npc, text);
        }
    }

    public void setSpeech(Monster npc, String line) {
        if (line != null && line.length() == 0) {
            line = null;
        }
        npc.speech = line;
    }

    public void setNpcAnim(int npcId, int iconId) {
        Monster npc = this.findNpcById(npcId);
        if (npc != null) {
            npc.animId = iconId;
        }
    }

    public void setTileRecorded(int x, int y, boolean solid, boolean bl) {
        if (gameMap != null) {
            gameMap.setTileFlag(x, y, solid);
            if (bl) {
            	// The change is recorded as x, y and 1 or 0 for solid. Nothing happens at all, not
            	// even recording, while no map is loaded.
            	int[] tileRecord = new int[3];
            	tileRecord[0] = x;
            	tileRecord[1] = y;
            	tileRecord[2] = solid ? 1 : 0;
                eventList.addElement(tileRecord);
            }
        }
    }

    public void setTile(int x, int y, boolean solid) {
        this.setTileRecorded(x, y, solid, true);
    }

    public void fillTiles(int startX, int startY, int endX, int endY, boolean solid) {
        int x = startX;
        while (x <= endX) {
            int y = startY;
            while (y <= endY) {
                this.setTile(x, y, solid);
                ++y;
            }
            ++x;
        }
    }

    public void setScriptPath(String name) {
        this.hintText2 = name;
        // Appends ".s" unless the name already contains ".s" anywhere. For example, "intro"
        // becomes "intro.s", while "a.save" is left as it is.
        if (this.hintText2 != null && this.hintText2.indexOf(".s") < 0) {
            this.hintText2 = this.hintText2 + ".s";
        }
    }

    public boolean pauseScript() {
    	if (scriptRunner != null) {
    		// The current sceneState is recorded as the state this pause belongs to. That is why
    		// callers switch sceneState before calling pauseScript.
    		scriptMode = sceneState;
    		scriptRunner.pause();
    		System.out.println("Script Pause: " + scriptMode);
    		return true;
    	}
    	return false;
    }

    public boolean resumeScript() {
        System.out.println("Script Continue: " + savedState + " - " + scriptMode);
        // Resumes only if the script is in the run phase and savedState equals the state recorded
        // at pause. Callers set savedState to sceneState before switching away, so this matches
        // only when the screen that paused the script is the one closing.
        if (scriptRunner != null && scriptPhase == SCRIPT_PHASE_RUN && savedState == scriptMode) {
            scriptRunner.resume();
            return true;
        }
        return false;
    }

    public boolean stepScript() {
    	if (scriptRunner != null) {
    		scriptRunner.step();
    		return true;
    	}
        return false;
    }

    public void loadChapter(String chapter) {
        GameEngine.pendingInput.clear();
        resetEffects();
        this.clearMessages();
        this.hideTextBox();
        this.setPendingMessage((String)null);
        this.setMessage((String)null);
        this.cursorTarget = null;
        Audio.load((byte)0);
        this.setEffect(0, 65);
        this.caption = chapter;
        this.clearSprites();
        player.controlled = false;
        // The player is re-added after clearSprites, so the sprite list always starts with the
        // player after a chapter load.
        this.addSprite(player);
        effectList.removeAllElements();
        this.cellText.clear();
        lastTileX = lastTileY = -1;
        this.autoBattle2 = true;
        this.layoutDirty = true;
        this.battleEnabled = true;
        eventList.removeAllElements();
        this.actionIndex = 0;
        GameEngine.resetInput();
        player.clearPath();
        this.currentScript2 = this.currentScript;
        String tip = tipTexts[Draw.randomRange(0, tipTexts.length)];
        this.wrappedLines = GameEngine.font.wrap(tip, 220);
        sceneState = 4;
    }

    public void restoreSavedPosition() {
        GameEngine.resetInput();
        if (this.loadedFromSave) {
            this.loadedFromSave = false;
            player.setFacing(this.saveFlag);
            player.setPos(this.loadPlayerX, this.loadPlayerY);
            cameraY = battleCount;
            cameraX = counter;
        }
        // Checked after the save-file position, so when both flags are set, this position is the
        // one that stays.
        if (this.hasSavedPosition) {
            this.hasSavedPosition = false;
            player.setFacing(this.savedDirection);
            player.setPos(this.savedPlayerX, this.posX);
            cameraY = this.savedMapX;
            cameraX = this.savedMapY;
        }
        player.setControlled(true);
        player.setMoving(false);
        this.snapCameraTo(player, true);
        this.camX = 0;
        this.refreshVisibleSprites();
        sceneState = 5;
    }

    public void loadMap(String file) {
		if (null == gameMap) {
	        // The map object is created once at 240 by 320 and reused by every later load.
	        gameMap = new GameMap(240, 320);
		}
		mapName = file;
        gameMap.load(file, true);
        this.pauseScript();
    }

    public void setPlayerPos(int x, int y, byte dir) {
        player.x = x;
        player.y = y;
        player.clearPath();
        player.setFacing(dir);
    }

    public void addNpcOrPause(int npcId, int sortId, byte dir, int x, int y, String speech) {
        // The script pauses only when the new NPC reports that it was not placed.
        if (!this.addNpcBySort(npcId, sortId, dir, x, y, speech)) {
            this.pauseScript();
        }
    }

    public void startMoveTo(int setDelay, int id, int x, int y, boolean store) {
        this.moveMode = 0;
        this.moveStartX = setDelay;
        this.moveStartY = id;
        this.moveTargetX = x;
        this.moveTargetY = y;
        // Saving the cursor lets a later startMoveFromPrev begin from this point.
        if (store) {
            this.prevCursorX = this.cursorX;
            this.prevCursorY = this.cursorY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }

    public void startMoveSpeed(int setDelay, int id, int step, boolean of) {
        this.moveMode = 1;
        this.moveTargetX = setDelay;
        this.moveTargetY = id;
        this.moveSpeed = step;
        this.moveProgress = 0;
        if (of) {
            this.prevCursorX = this.cursorX;
            this.prevCursorY = this.cursorY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }

    public void startMoveFromPrev(int setDelay, int id, boolean of) {
        this.moveMode = 0;
        // The start is read from prev before store may overwrite prev with the current cursor.
        // Swapping these steps would start from the current cursor instead.
        this.moveStartX = this.prevCursorX;
        this.moveStartY = this.prevCursorY;
        this.moveTargetX = setDelay;
        this.moveTargetY = id;
        if (of) {
            this.prevCursorX = this.cursorX;
            this.prevCursorY = this.cursorY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }

    public void showPortrait(String v, String dialogues, int si, int portraitId) {
        this.defensePower = si;
        this.faceLeft = false;
        // A positive id sets faceLeft, a negative id loads the same head images without it, and 0
        // loads nothing and keeps the current portrait field.
        if (portraitId != 0) {
        	Image[] ims;
            if (portraitId > 0) {
                this.faceLeft = true;
            }
            portraitId = Math.abs(portraitId);
            ims = new Image[2];
            ims[0] = this.assetLoader.loadImage("/head_" + portraitId + GameCanvas.imageExt);
            ims[1] = this.assetLoader.loadImage("/head_" + portraitId + "y" + GameCanvas.imageExt);
            this.portrait = Animation.load(this.assetLoader.loadBytes("/head_" + portraitId + ".a2"), ims);
        }
        this.lineText = v;
        this.attackPower = 220;
        // Rounds the text width down to a whole number of characters. For example, with charWidth
        // 12, 220 becomes 18 * 12 = 216. A charWidth of 0 would throw here.
        if (this.attackPower % GameEngine.font.charWidth() != 0) {
        	int multiple = this.attackPower / GameEngine.font.charWidth();
        	this.attackPower = multiple * GameEngine.font.charWidth();
        }
        if (this.scrollList == null) {
            this.scrollList = new TextPager(dialogues, this.attackPower, GameEngine.font, whiteStyle, null);
        } else {
            this.scrollList.setText(dialogues);
        }
        this.textIndex = 0;
        this.needsRelayout = false;
        this.blinkTimer = Draw.randomRange(5, 15);
        this.blinkInterval = 0;
        this.blinkDuration = 0;
        // charWidth must be set before loadTextPage, which divides by it.
        this.charWidth = GameEngine.font.charWidth();
        this.loadTextPage();
        sceneState = 7;
        this.pauseScript();
    }

    public void showBubbleAndPause(String text, byte align, byte mode, boolean playSample, boolean bl2) {
        this.queueBubble(text, align, mode, playSample, bl2);
        this.pauseScript();
    }

    public void setCursor(int x, int y, boolean bl) {
        this.cursorTarget = null;
        if (bl) {
            this.prevCursorX = this.cursorX;
            this.prevCursorY = this.cursorY;
        }
        this.cursorX = x;
        this.cursorY = y;
        this.centerCameraOn(this.cursorX, this.cursorY);
        gameMap.scrollTo(cameraX, cameraY);
    }

    public void moveToNpc(int id, boolean bl) {
        this.centerOnNpc(this.findNpcById(id), bl);
    }

    public void centerOnNpc(Monster npc, boolean bl) {
        if (npc != null) {
            // Centers on the sprite's middle: x plus half its width, y plus half its height.
            this.setCursor(npc.x + (npc.width >> 1), npc.y + (npc.height >> 1), bl);
        }
    }

    public void startCountdownIfIdle(int targetValue) {
        // While a countdown is already running, it is neither restarted nor paused again.
        if (sceneState != 11) {
            this.startCountdown(targetValue);
            this.pauseScript();
        }
    }

    public void setNpcDirection(int id, byte dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setFacing(dir);
        }
    }

    public void setNpcFlag(int id, boolean flag) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
        	npc.controlled = flag;
        }
    }

    public void placeNpc(int id, int x, int y, byte dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setPos(x, y);
            npc.setFacing(dir);
        }
    }

    public void placeNpcAt(int id, int slot, byte dir) {
        // The second id names the NPC whose current position is copied. The first id is the NPC
        // that is moved there.
        Monster npc = this.findNpcById(slot);
        if (npc != null) {
            this.placeNpc(id, npc.x, npc.y, dir);
        }
    }

    public void setNpcMove(int id, byte target, byte facing, int speed) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setFacing(facing);
            npc.startMove(target, true, speed);
        }
    }

    public void placeNpcGrid(int id, int cell, int speed) {
        // cell packs target and facing as target * 4 + facing. For example, 9 gives target 2 and
        // facing 1.
        this.setNpcMove(id, (byte)(cell / 4), (byte)(cell % 4), speed);
    }

    public void linkNpcs(int idA, int idB) {
    	Monster a = this.findNpcById(idA);
    	Monster b = this.findNpcById(idB);
        if (a != null && b != null) {
            a.linkTo(b);
        }
    }

    public void setNpcAction(int id, byte action, int param) {
    	Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.startAction(action, param);
        }
    }

    public void setNpcPosition(int id, int x, int y, int dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setPosition(x, y, dir);
        }
    }

    public void setNpcBounds(int id, int a, int b, int c) {
    	Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setBounds(a, b, c);
        }
    }

    public void setNpcActive(int id, boolean active) {
        this.toggleNpc(id, active);
        this.pauseScript();
    }

    public void showChoice2(String prompt, String[] options, boolean bl) {
        this.showChoice(prompt, options, bl);
        this.pauseScript();
    }

    public void showSilverChange(int delta, boolean show) {
        String text;
        // A zero change neither alters silver nor shows a bubble. A negative change is shown by
        // magnitude under the loss prefix, so -50 shows "失去：\n50银两".
        if (delta == 0) {
            return;
        }
        this.addSilver(delta);
        if (show) {
            if (delta < 0) {
                text = lossPrefix + Math.abs(delta) + silverLabel;
            } else {
                text = gainPrefix + delta + silverLabel;
            }
            this.showBubble(text, (byte)0, (byte)0, false);
            this.pauseScript();
        }
    }
}
