/*
 * Runs the whole game on one full-screen canvas. A thread loop calls tick for input, updateFrame
 * for per-frame logic, and then repaints through drawScene; all three switch on the shared static
 * sceneState. Scripts drive the story through runCommand, which maps numeric command codes onto
 * methods that change the map, party, quests and screen. A method that opens a modal screen sets
 * sceneState first and then calls pauseScript; that screen's exit path sets savedState and calls
 * resumeScript. Definition tables are read from .tbd resources, save slots and settings go to
 * record stores, and renderFrame paints the map, sprites, HUD and screen effects.
 */
package unnamed;
import com.zalsavel.client.DoMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable makes run the body of the single game thread that startThread creates; the loop keeps
 * going until exitGame clears the midlet's started flag.
 */
public class GameCanvas
  extends Canvas
  implements GameListener, Runnable
{
  /**
   * Bubble headings for showSilverChange, giveObject and giveItem. gainText and lossPrefix end in
   * a newline, so the amount or item name shows on its own line under the heading, and silverLabel
   * follows the amount.
   */
  public static String gainText = "获得：\n";
  public static String lossPrefix = "失去：\n";
  public static String silverLabel = "银两";
  /**
   * Placed between a member's name and the skill name in the bubbles of learnSkill and
   * forgetSkill. Both end in a newline, so the skill name sits on the line below.
   */
  public static String skillLearnPrefix = "习得技能：\n";
  public static String removeSkillLabel = "移除技能：\n";
  /**
   * levelUpText goes before the new level in setMemberLevel's bubble. expGainText goes before the
   * amount in addMemberExp's bubble and in the reward line of settleBattleRewards, which uses
   * silverGainLabel the same way for money.
   */
  public static String levelUpText = "等级提升：";
  public static String expGainText = "获得经验：";
  public static String silverGainLabel = "获得银两：";
  public static String joinTeamText = "加入队伍";
  public static String leaveTeamText = "离开队伍";
  /**
   * Label drawn by drawVolumeBar on the volume screen of state 15.
   */
  public static String musicLabel = "音乐";
  public static String yesLabel = "是";
  public static String noText = "否";
  /**
   * Label of an unused save slot in the load menu that tick builds for title entry 1.
   */
  public static String emptyText = "空";
  public static String[] mainMenuItems = new String[] { "记录", "读取", "设定", "回主菜单", "退出游戏" };
  public static String[] equipOptions = new String[] { "装备", "取消" };
  public static String[][] equipActionItems = new String[][] { { "更换装备", "卸下", "取消" }, { "卸下", "取消" } };
  /**
   * Index 0 is the accept option. handleTaskConfirm accepts only when row 0 is selected, and
   * showTask keeps just this entry when acceptOnly is set.
   */
  public static String[] questChoices = new String[] { "接受任务", "拒绝任务" };
  public static String[] itemUseLabels = new String[] { "使用物品", "取消" };
  
  /**
   * Drawn on the black screen of state 45, which sizeChanged enters when the canvas is wider than
   * high.
   */
  public static String landscapeNotSupportedText = "本游戏不支持横屏操作";
  /**
   * Title menu entries. Their order is the order of the cases in tick state 2. Their count wraps
   * the selection there and divides the label strip images into frames in paintTitleMenu, so
   * adding or removing an entry affects all three places.
   */
  public static String[] menuItems = new String[] { "开始游戏", "继续游戏", "精", "游戏设置", "游戏帮助", "游戏关于", "退出游戏" };
  /**
   * Set by openMenuPageAlone and cleared in updateFrame state 8 once the menu reports finished.
   */
  public boolean busy;
  /**
   * Written into and read back from each save slot; script command 131 sets it.
   */
  public static boolean soundEnabled = true;
  /**
   * The scene selector shared by tick, updateFrame and drawScene. Values used here: 0 logo, 1
   * sound prompt, 2 title menu, 4 loading, 5 world, 6 camera pan, 7 portrait text, 8 game menu, 9
   * bubble, 10 intro image, 11 countdown, 12 quest offer, 13 and 32 choice, 14 load menu, 15
   * volume, 16 and 17 help and about, 19 quit prompt, 20 battle, 21 pull effect, 22 bet, 30 shop
   * popup, 33 channel prompt, 37 item panel, 45 landscape notice.
   */
  public static byte sceneState;
  /**
   * Bet screen step: 0 waits for confirm, 1 plays the rolling action, and 2 shows the result until
   * confirm.
   */
  public static byte betPhase;
  public static byte markerByte;
  /**
   * The state that updateFrame state 8 returns to when the menu finishes. It is overwritten each
   * time state 8 is entered.
   */
  public static byte menuReturnState;
  int currentIndex;
  /**
   * Animation of the item panel in state 37, loaded by loadSpriteSet. menuX is the action index
   * drawn from it. animIndex counts frames from 0 up to animLimit and then wraps, in updateFrame.
   */
  public static Animation currentScene;
  public int menuX;
  public int animLimit;
  public int animIndex;
  /**
   * Description text of the state-37 item panel. showItemPanel builds it, and it is cleared when
   * the panel is dismissed.
   */
  BattlePanel battlePanel;
  public String boxTitle;
  /**
   * Bar cap and border tile images for drawBar and drawBarPanel. Only showItemPanel loads them, so
   * drawMessageBox can paint only after that call.
   */
  private Image backImage1;
  private Image backImage2;
  /**
   * Set by hideNotify. While it is set, run does no game logic: it waits for
   * GameEngine.loadResources to report true and repaints, and paint shows the pause screen.
   */
  public boolean paused;
  /**
   * soundBarShown turns on once drawIntro2 has counted introFrames up to 30. Until then, tick
   * state 1 ignores the soft keys.
   */
  boolean soundBarShown = false;
  int introFrames = 0;
  /**
   * Tips indexed by tipIndex, which checkLevelUp sets to milestone - 1. Entry i (from 1) announces
   * level (i + 1) * 10, and entry 0 is empty.
   */
  public static final String[] levelUpMessages = { 
    "", "你的等级已经到达20级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达30级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达40级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达50级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达60级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达70级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达80级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达90级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。" };
  public int tipIndex;
  /**
   * Saved with each slot. While it is set, renderFrame draws the spirit gauge. newGame sets it,
   * and script command 129 changes it without touching the fly mode.
   */
  public boolean flying;
  /**
   * Set together with isLoading by script command 130; startGame clears isLoading.
   */
  public static String pendingScript;
  public static boolean isLoading;
  public static final String[] gameIntroTexts = { "疯狂钓鱼2011\n青木工坊出品\n2010年度风靡互联网的休闲钓鱼游戏登陆手机，原汁原味的疯狂海钓，逼真炫美的垂钓世界！升级钓船，雇佣专业潜水员，华丽变身为威名远扬的海产富豪！", "雷霆战机2012\n青木工坊出品\n未来空间战争，你将成为银河系联合舰队中的一员！重现经=典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。", "大话西游之月光宝盒\n青木工坊出品\n原汁原味无厘头，亦步亦趋超爆笑，电影正版授权，青木工坊年度巨献，只为永远的经典《大话西游》！" };
  /**
   * Chooses what state 19 shows: 99 or 98 give the yes/no quit prompt, any other value the channel
   * screen. Title entry 6 sets 99.
   */
  int dialogResult;
  /**
   * Created by run the first time a script is queued and reused for every later script.
   */
  private ScriptRunner scriptRunner;
  /**
   * The script queued by setScriptPath. run loads it on a later loop pass, once scriptMode is idle
   * or suspended, and clears it. A second call before that replaces the first.
   */
  private String nextScriptPath;
  /**
   * The script run loaded last. loadChapter copies it to chapterScript, which is what a save
   * stores.
   */
  private String currentScript;
  /**
   * Script phase, set from outside through setState and read by getState. run updates the script
   * only while the phase is neither SCRIPT_IDLE nor SCRIPT_SUSPENDED, and resumeScript works only
   * in SCRIPT_PHASE_RUN.
   */
  private byte scriptMode;
  /**
   * sceneState at the moment pauseScript was called. resumeScript resumes only when savedState
   * equals it, which ties each resume to the screen the script waited on.
   */
  private byte pausedState;
  /**
   * Set to the state being left just before resumeScript is called, and compared with pausedState
   * there.
   */
  private byte savedState;
  /** The state the game was in when the phone was turned to landscape (state 45). */
  private byte portraitState;
  public static GameCanvas instance;
  Thread gameThread;
  public static GameMap gameMap;
  /**
   * Log of tile changes made by setTileRecorded, each entry an int array of x, y and 1 or 0 for
   * solid. loadChapter empties it.
   */
  public Vector eventList = new Vector();
  
  /**
   * Top-left of the 240x320 view in map pixels. updateShake adds the shake offset during
   * renderFrame, and renderFrame puts the saved values back afterwards.
   */
  static int cameraX;
  
  static int cameraY;
  
  /**
   * The unshaken camera, held for one renderFrame so the shake offset does not stay.
   */
  private int savedScrollX;
  
  private int savedScrollY;
  
  /**
   * Full-screen fade set by setFade. Once fadeAlpha reaches 255 the map is no longer drawn, and
   * refreshVisibleSprites keeps only the sprites whose ids are listed in fadeVisibleIds (set by
   * script command 117).
   */
  boolean fadeOut;
  
  int fadeColor;
  
  int fadeAlpha;
  
  int[] fadeVisibleIds;
  
  /**
   * Flash set by startFlash. flashElapsed counts renderFrame calls. A flashDuration of 0 keeps the
   * flash running until startFlash gets a negative colour or duration, or clearEffects runs.
   */
  boolean flashActive;
  
  int flashDuration;
  
  int flashElapsed;
  
  int flashColorA;
  
  int flashColorB;
  
  int flashAlpha;
  /**
   * Bars set by startSweep and drawn by renderFrame. sweepOrientation 0 gives top and bottom bars,
   * 1 gives left and right bars. sweepMode 0 grows them from zero; any other value starts them
   * meeting in the middle and opens them out.
   */
  boolean sweepActive;
  int sweepSteps;
  int sweepElapsed;
  int sweepFirstSize;
  int sweepSecondSize;
  byte sweepOrientation;
  byte sweepMode;
  /**
   * Bars set by startPulse. They start at the sweep sizes and shrink to nothing over pulseDuration
   * frames.
   */
  boolean pulseActive;
  int pulseDuration;
  int pulseElapsed;
  /**
   * Definition tables filled by loadDataFiles from the .tbd resources and searched linearly by id
   * through the find methods. Saves store only ids, so these tables must be loaded before loadGame
   * runs.
   */
  public static UnitData[] roleDefs;
  public static ItemRecord[] npcDefs;
  public static MonsterRecord[] enemyDefs;
  public static EquipDef[] skillDefs;
  public static ObjectDef[] goodsDefs;
  public static Item2[] equipDefs;
  public static MapDef[] dropDefs;
  public static Item[] questDefs;
  public static QuestSlot[] cultivationDefs;
  /**
   * The leader on the map. newGame builds it from roleDefs[0]; loadGame takes the first member of
   * partyMembers.
   */
  public Player player;
  public static PlayerStats playerStats;
  /**
   * Gates the sidestep in updatePlayerMovement. With it false, a player in moveMode 1 stays put.
   */
  public boolean autoMove = true;
  /**
   * Active members, saved first, and members sent away by leaveParty, saved second. joinParty
   * takes a member back from benchedMembers before it builds a new one.
   */
  public static Vector partyMembers = new Vector();
  public static Vector benchedMembers = new Vector();
  /**
   * allSprites holds every placed sprite. drawables is rebuilt from it each frame by
   * refreshVisibleSprites and reordered by depth in place by paintDrawables.
   */
  public static Vector allSprites = new Vector();
  public static Vector drawables = new Vector();
  public String mapName;
  /**
   * Chapter title set by loadChapter. renderFrame slides it in from the top, and saveRecordInfo
   * stores it as the slot's name.
   */
  public String caption;
  /**
   * The script the chapter was started from. It is saved in each slot, and startGame runs it again
   * after a load.
   */
  public String chapterScript;
  public static boolean autoMode;
  /**
   * Where enterTemporaryMap left off. returnToSavedMap loads savedMapName and sets
   * hasSavedPosition, and restoreSavedPosition then puts the player and camera back.
   */
  public String savedMapName;
  public int savedPlayerX;
  public int savedPlayerY;
  public byte savedDirection;
  public int savedCameraX;
  public int savedCameraY;
  public boolean hasSavedPosition;
  public boolean inTemporaryMap;
  /**
   * 0 disables the fly key on the ground; 1 and 2 allow take-off where flyAllowed. Any non-zero
   * value also draws the 1-key hint in paintHud. Saved with each slot; script command 124 sets it.
   */
  public static byte difficulty;
  /**
   * Frame counter of loading state 4, reset by loadChapter. The script resumes once it passes 1,
   * so the loading screen is painted at least once.
   */
  int actionIndex;
  /**
   * Camera pan of state 6. panMode 0 heads for moveTargetX/Y at stepX/stepY per frame; panMode 1
   * adds stepX/stepY for moveFrames frames. curX/curY is the point the view is centred on.
   */
  byte panMode;
  int stepX;
  int stepY;
  int curX;
  int curY;
  int moveTargetX;
  int moveTargetY;
  int fadeTimer;
  int reservedField1;
  /**
   * prevCursorX/Y hold the pan point saved when a move is called with store true;
   * startMoveFromPrev heads back to it.
   */
  int prevCursorY;
  int moveFrame;
  /**
   * When set, updateSprites eases the camera toward this monster every frame. selectTarget sets
   * it; every pan and setCursor clears it.
   */
  Monster cursorTarget;
  private Image titleImage;
  Image bigLabelImage;
  Image smallLabelImage;
  Image[] menuPlateImages;
  /**
   * Title menu. selectedIndex is the highlighted entry. A change sets selectionChanged, and
   * paintTitleMenu then shows the pressed plate for the three paints counted in menuIndex.
   */
  int selectedIndex;
  boolean selectionChanged;
  int menuIndex;
  public static Image dotImage;
  /**
   * Title-screen particles. spawnTimer counts frames up to spawnDelay, and then a new burst is
   * spawned.
   */
  Vector particles;
  int spawnDelay;
  int spawnTimer;
  /**
   * Countdown of state 11: elapsedFrames counts up until it passes countdownFrames.
   */
  int elapsedFrames;
  int countdownFrames;
  public static final TextStyle captionStyle = new TextStyle(16777215, 0, (byte)2);
  /**
   * Portrait dialogue of state 7. textPager holds the wrapped text, and pageFirstLine is the first
   * of the two lines on the current page.
   */
  int pageFirstLine;
  TextPager textPager;
  int portraitTextWidth;
  String speakerName;
  int defensePower;
  boolean faceLeft;
  Animation portrait;
  /**
   * Character-by-character reveal of the current page. cursorCol counts revealed characters,
   * pageCharCounts holds the estimated characters of each of the two lines, and pageCharTotal is
   * their sum.
   */
  int charWidth;
  int cursorCol;
  int[] pageCharCounts = new int[2];
  int pageCharTotal;
  boolean revealDone;
  /**
   * Portrait blink cycle run by updateBlink. blinkInterval is the wait before a blink and
   * blinkDuration its length; blinkTimer counts frames for whichever phase blinkOn selects.
   */
  boolean blinkOn;
  int blinkInterval;
  int blinkDuration;
  int blinkTimer;
  /**
   * Reader for /res.pak, created by loadUiImages. The back icon, the item panel frames and the
   * portrait heads come from it, so those calls need loadUiImages first.
   */
  public AssetLoader assetLoader;
  public static final TextStyle bubbleStyle = new TextStyle(16777215, 0, (byte)0);
  /**
   * The bubble on screen in state 9 and its flags. Further bubbles wait in dialogQueue, and
   * dialogFlagQueue holds three entries per waiting bubble: style, icon and auto-advance, in that
   * order.
   */
  byte dialogStyle;
  boolean hasIcon;
  boolean autoAdvance;
  BattlePanel currentDialog;
  Vector dialogQueue = new Vector();
  Vector dialogFlagQueue = new Vector();
  /**
   * bubbleReturnState is the state to return to after the last bubble closes; panelReturnState is
   * the one after the item panel of state 37.
   */
  byte bubbleReturnState;
  byte panelReturnState;
  /**
   * Load menu of the title screen, state 14.
   */
  Menu activeMenu;
  Vector messageList = new Vector();
  /**
   * Random encounter table of the current chapter. Script command 121 fills it and loadChapter
   * empties it.
   */
  Vector encounters = new Vector();
  /**
   * Script names keyed by map cell. updatePlayerMovement runs the one for the cell the player's
   * centre enters.
   */
  Hashtable cellText = new Hashtable();
  /**
   * Per-chapter switches that loadChapter resets to true. flyAllowed lets the fly key take off,
   * and battleEnabled keeps type-3 sprites on the map; script commands 83, 112 and 114 change
   * them.
   */
  boolean flyAllowed;
  boolean needsRelayout;
  boolean battleEnabled;
  /**
   * One-shot trigger armed by setPendingEvent. The first type-4 sprite that checkEvents finds
   * triggered runs eventCallback.
   */
  boolean eventPending;
  String eventCallback;
  /**
   * Cell of the player's centre on the last world frame. loadChapter sets -1 so the first cell
   * entered always counts as new.
   */
  private int lastTileX;
  private int lastTileY;
  /**
   * frameCounter, buyRequired, unlocked, extraFlag, soundOn and playerIndex share the settings
   * record with the volume. buyRequired also lets the right soft key open the shop popup on the
   * map.
   */
  public static int frameCounter = 0;
  public static boolean buyRequired = true;
  public static boolean unlocked;
  /** Read by BattleScreen: a tip shown once at the start of a battle while set. */
  public static boolean showBattleTip;
  public static String battleTipText;
  public static boolean extraFlag;
  public static boolean soundOn = true;
  /**
   * Toast queue. The first message scrolls across the bottom while messageVisible is set, and
   * messageScroll counts its frames.
   */
  Vector messages = new Vector();
  public boolean messageVisible;
  int messageScroll;
  /**
   * Quest entries (ActorSlot) in display order: master quests in front, the others after them.
   * saveGame writes them, and loadGame rebuilds them through getTaskEntry.
   */
  public static Vector activeQuests = new Vector();
  /**
   * The quest offered in state 12, which handleTaskConfirm accepts on row 0.
   */
  Item currentTask;
  BattlePanel confirmDialog;
  Menu confirmMenu;
  BattlePanel choiceDialog;
  Menu choiceList;
  boolean choiceCancelable;
  /**
   * Music. midiPlayer plays currentSong, and resumeSong is the song to restore after a battle.
   * volume runs from 0 to 100 and adjustVolume changes it in steps of 20.
   */
  MidiPlayer midiPlayer;
  String currentSong;
  String resumeSong;
  int volume;
  /**
   * When set, run sleeps 1 ms per frame instead of pacing frames to 60 ms.
   */
  boolean fastMode;
  /**
   * Headers of the three save slots, filled by loadRecordInfo and saveRecordInfo and shown in the
   * load menu.
   */
  public boolean[] slotUsable = new boolean[3];
  public String[] slotNames = new String[3];
  public String[] slotTimes = new String[3];
  /**
   * Written first into every slot. loadGame reads the rest of a slot only when this stored value
   * is 100.
   */
  public static int saveVersion = 100;
  /**
   * Position and camera read from a save. restoreSavedPosition applies them once the map has
   * loaded and clears loadedFromSave.
   */
  boolean loadedFromSave;
  byte loadedDirection;
  int loadedPlayerX;
  int loadedPlayerY;
  int loadedCameraX;
  int loadedCameraY;
  /**
   * Frames since the map was shown, used for the caption slide in renderFrame.
   * restoreSavedPosition resets it.
   */
  int captionTicks;
  public static final int[] spriteWidths = new int[] { 114, 98, 132, 100, 70, 40, 159, 95, 70, 41, 178, 169, 202, 107, 72, 131, 101 };
  public static final int[] spriteHeights = new int[] { 68, 61, 70, 77, 58, 76, 74, 92, 108, 97, 64, 32, 62, 44, 31, 117, 124 };
  static int startLevel = 5;
  int bottomMargin = 232;
  /**
   * loadChapter picks one of these at random and wraps it to 220 px for the loading screen.
   */
  public static final String[] tipTexts = new String[] { "与NPC对话会有意外的收获哦", "完成任务后请及时存档", "为保证财产安全请及时存档", "及时更新装备可以降低战斗难度", "战斗商店可购买高效药品", "玉佩界中有很多给力的装备出售", "修为的提高会给战斗带来很多帮助", "完成支线任务可以得到很多好东西", "剧情和对话也是很有趣的", "不知道该干什么了就查看任务提示吧", "越强力的武器攻击次数就会越多", "有些武器上自带了异常效果", "如果砍不动的怪就用法术来打吧", "如果法术打不动就用砍的吧", "有些防御很高的怪用毒去毒它是个好选择", "法术固然很厉害但攻击也不要小视哦" };
  String[] wrappedLines;
  /**
   * Text panel of the help and about screens, states 16 and 17.
   */
  BattlePanel editDialog;
  /**
   * Set by script command 45. While it is set, tick only calls GameEngine.updateHidden and
   * updateInputLock drops all keys, so the player cannot act.
   */
  boolean inputLocked;
  /**
   * Weights of the four cells on each side in computeDirection, in the order of dirOffsetX/Y. The
   * cell beside the unit weighs 8, the cell beside and one ahead 4, and the same two cells one
   * column further out 2 and 1.
   */
  private static final int[] directionBits = new int[] { 8, 4, 2, 1 };
  
  /**
   * One row per facing (0 up, 1 down, 2 left, 3 right) of eight tile offsets. Entries 0 to 3 lie
   * on the left or upper side, entries 4 to 7 on the right or lower side. For facing 0 the first
   * is (-1, 0), the cell just left, and the second is (-1, -1), left and one ahead.
   */
  public static final int[][] dirOffsetX = new int[][] { { -1, -1, -2, -2, 1, 1, 2, 2 }, 
      { -1, -1, -2, -2, 1, 1, 2, 2 }, { 0, -1, 0, -1, 0, -1, 0, -1 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1 } };
  
  public static final int[][] dirOffsetY = { { 0, -1, 0, -1, 0, -1, 0, -1 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1 }, { -1, -1, -2, -2, 1, 1, 2, 2 }, 
      { -1, -1, -2, -2, 1, 1, 2, 2 } };
  /**
   * The directory strings begin and end with '/', so a name can be appended directly. For
   * example, picDir + "a" + imageExt gives "/pic/a.png".
   */
  public static String imageExt = ".png";
  /**
   * picDir holds menu and UI images. actionPath holds the animation data and frames that
   * loadAnimation builds paths for.
   */
  public static String picDir = "/pic/";
  public static String actionPath = "/action/";
  public static String pakPath = "/pak/";
  /**
   * dzsImage is the corner piece of every framed panel, so drawFramedPanel needs loadTitleImages
   * to have run first. The arrow and key images come from loadGameImages.
   */
  public static Animation faceAnim;
  public static Image dzsImage;
  public static Image keyImage;
  public static Image arrowImage;
  public static Image arrowDownImage;
  /**
   * Runs battles: startBattle starts it, updateBattle polls its finished flag, and drawScene
   * paints it in state 20.
   */
  BattleScreen battleController;
  /**
   * The in-game menu of state 8, opened by the left soft key in the world and by script commands
   * 109 and 120.
   */
  public static BattleManager gameMenu;
  /**
   * Saved with each slot. beginEffect sets autoBattle and sets extraValue to 5.
   */
  public boolean autoBattle;
  public int extraValue;
  /**
   * Frames played of eventAnim's first action during state 21.
   */
  int animTimer;
  public static Animation eventAnim;
  byte betMode;
  /**
   * Outcome weights for the bet: betMode 0 uses the low table, any other mode the high one.
   * Outcome 0 is three different balls, 1 is two alike and 2 is all alike, so the low table
   * favours two alike and the high table three different.
   */
  public static final byte[] betWeightsLow = new byte[] { 30, 50, 20 };
  public static final byte[] betWeightsHigh = new byte[] { 60, 30, 10 };
  /**
   * Frames since the current bet phase began, used both to time the roll and to pick the animation
   * frame.
   */
  int betCounter;
  public String dialogText;
  public static Animation betAnim;
  public static Image[] ballImages;
  /**
   * Height of the bottom text band and its margin. drawTextBox puts the text at y 210 and the
   * overlay from y 200 to the bottom, and drawIntro keeps the lower 120 px free for the band.
   */
  public static int textBandHeight = 100;
  public static int textBandMargin = 10;
  public static final TextStyle panelStyle = new TextStyle(16777215, 0, (byte)0);
  BattlePanel textBox;
  boolean overlayOn;
  int overlayColor;
  int overlayAlpha;
  /**
   * The intro image area starts topMargin px from the top. The image begins to scroll once
   * introElapsed passes scrollThreshold frames.
   */
  public static int topMargin = 10;
  public static int scrollThreshold = 10;
  Image introImage;
  int introElapsed;
  int introSpeed;
  byte introAlign;
  String pendingScriptPath;
  /**
   * Camera shake set by startShake and applied on each renderFrame by updateShake; shakeDX/DY are
   * the offsets of the current frame.
   */
  private boolean shakeActive;
  private int shakeDuration;
  private int shakeTimer;
  private int shakeMagnitude;
  private byte shakeAxis;
  private int shakeDX;
  private int shakeDY;
  /**
   * Tint laid over the battle background snapshot in startBattle. loadChapter sets colour 0 at 65
   * percent.
   */
  int tintColor;
  int tintAlpha;
  /**
   * Floating reward lines. lineTexts and lineAges are parallel, shownLineCount counts the lines on
   * screen, and lineTickCounter paces their reveal.
   */
  public Vector lineTexts;
  public Vector lineAges;
  public int shownLineCount;
  public int lineTickCounter;
  Image tempImage;
  Image soundPromptImage;
  int accentColor = 16749056;
  /**
   * Shop popup of state 30, built by showMenu.
   */
  Menu currentMenu;
  public static String[] itemNames = { "进入随身商店" };
  public static String unlimitedSuckStarMsg = "获取无限使用吸星大法的功能，请到“锦囊”中购买。";
  public static String suckStarArtName = "吸星大法";
  public static String featureNotOpenMsg = "该功能尚未开启。";
  public static String featureBoughtMsg = "该功能已购买，请返回。";
  /**
   * HUD images for paintHud and the spirit gauge of drawSpiritBadge, all loaded by loadUiImages.
   */
  public Image menuImage;
  public Image bagImage;
  public Image backImage;
  public Image gaugeImage;
  public Image hintImage;
  public Image key1Image;
  public Image key7Image;
  
  /**
   * Colours handed, as written, to drawGradientString for the caption and the music label.
   */
  public static final int[] gradientColors = { -1049089, -1049089, 
    -1049089, -1573633, -2622209, -3998721, -5441281, -6950145, -8394758, 
    -10364945, -12532512, -14438449, -15622725, -15622725, -15622725 };
  int overlayTint = 15852189;
  int borderColor = 14306579;
  
  /**
   * Splash and logo images. bgImage and soundPromptImage serve the sound prompt, lastLogoImage and
   * logo13Image the quit and channel screens, and the rest the logo animation of state 0.
   */
  private Image bgImage;
  private Image lastLogoImage;
  private Image logo13Image;
  Image overlayImage1 = null;
  
  Image frameImage = null;
  
  Image backgroundImage = null;
  
  Image[] images;
  /**
   * Row of logoFrames shown in state 0. It is static, and this class only ever increases it.
   */
  public static int frameIndex = 0;
  /**
   * Delay in ms of most logoFrames rows.
   */
  public static int scrollStep = 40;
  
  /**
   * x of the three logo slots, measured from the left edge of the 176-px logo background.
   */
  int[] logoSlotX = new int[] { 35, 88, 140 };
  

  /**
   * Values that logoFrames uses as y offsets. dirDeltas also selects which overlay image a slot
   * showing image 5 draws.
   */
  int[] moveDeltas = new int[] { 16, 14, 5, 1, -3, -2, 2 };
  
  int[] stepOffsets = new int[] { 16, 12, 2, -8, -12 };
  
  int[] dirDeltas = new int[] { 18, 15, -2, 0 };
  
  int dialogHeight = 72;
    
    /**
     * Instance initializers run in textual order and may not forward-reference fields by simple
     * name. This table must therefore stay declared after moveDeltas and dirDeltas. Most rows
     * have 7 entries, but two have an eighth.
     */
    int[][] logoFrames = { { 2, moveDeltas[6], 0, moveDeltas[6], 1, moveDeltas[6], 500 }, { 2, moveDeltas[2], 0, moveDeltas[2], 1, moveDeltas[2], 700 }, { 2, moveDeltas[1], 0, moveDeltas[1], 1, moveDeltas[1], scrollStep }, { 2, moveDeltas[0], 0, moveDeltas[0], 1, moveDeltas[0], scrollStep, 2 }, { -1, dirDeltas[0], -1, dirDeltas[0], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[0], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[1], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[2], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[3], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[0], -1, dirDeltas[0], scrollStep }, { -1, dirDeltas[0], 5, dirDeltas[1], 5, dirDeltas[0], scrollStep, 1 }, { -1, dirDeltas[0], 5, dirDeltas[2], 5, dirDeltas[1], scrollStep }, { 5, dirDeltas[0], 5, dirDeltas[3], 5, dirDeltas[2], scrollStep }, { 5, dirDeltas[1], 5, dirDeltas[0], 5, dirDeltas[3], scrollStep }, { 5, dirDeltas[2], 5, dirDeltas[1], 5, dirDeltas[0], scrollStep }, { 5, dirDeltas[3], 5, dirDeltas[2], 5, dirDeltas[1], scrollStep }, { 5, dirDeltas[0], 5, dirDeltas[3], 5, dirDeltas[2], scrollStep }, { 5, dirDeltas[1], 5, dirDeltas[0], 5, dirDeltas[3], scrollStep }, { 5, dirDeltas[2], 2, moveDeltas[0], 5, dirDeltas[0], scrollStep }, { 5, dirDeltas[3], 2, moveDeltas[1], 5, dirDeltas[1], scrollStep }, { 5, dirDeltas[0], 2, moveDeltas[2], 5, dirDeltas[2], scrollStep }, { 5, dirDeltas[1], 2, moveDeltas[3], 5, dirDeltas[3], scrollStep }, { 5, dirDeltas[2], 2, moveDeltas[4], 5, dirDeltas[0], scrollStep }, { 5, dirDeltas[3], 2, moveDeltas[5], 5, dirDeltas[1], scrollStep }, { 3, moveDeltas[0], 2, moveDeltas[6], 5, dirDeltas[2], scrollStep }, { 3, moveDeltas[1], 2, moveDeltas[6], 5, dirDeltas[3], scrollStep }, { 3, moveDeltas[2], 2, moveDeltas[6], 5, dirDeltas[0], scrollStep }, { 3, moveDeltas[3], 2, moveDeltas[6], 5, dirDeltas[1], scrollStep }, { 3, moveDeltas[4], 2, moveDeltas[6], 5, dirDeltas[2], scrollStep }, { 3, moveDeltas[5], 2, moveDeltas[6], 5, dirDeltas[3], scrollStep }, { 4, moveDeltas[0], 2, moveDeltas[6], 3, moveDeltas[6], scrollStep }, { 4, moveDeltas[1], 2, moveDeltas[6], 3, moveDeltas[6], scrollStep }, { 4, moveDeltas[2], 2, moveDeltas[6], 3, moveDeltas[6], scrollStep }, { 4, moveDeltas[6], 2, moveDeltas[6], 3, moveDeltas[6], 1000 } };
    int gameId;
    String channelCode;
    String deviceModel;

    /**
     * Named values of sceneState; the other states appear as bare numbers in the switches.
     */
    public static final int STATE_LOADING = 4;
    public static final int STATE_WORLD = 5;
    public static final int STATE_CAMERA_PAN = 6;
    public static final int STATE_INTRO = 10;
    public static final int STATE_WAIT = 11;
    public static final int STATE_CHOICE = 13;
    public static final int STATE_DIALOG = 16;
    public static final int STATE_BATTLE = 20;
    public static final int STATE_SUCK_STAR = 21;
    public static final int STATE_MENU = 30;
    public static final int STATE_CHOICE2 = 32;

    /**
     * Ends of the volume range that adjustVolume wraps between.
     */
    public static final int VOLUME_SILENT = 0;
    public static final int VOLUME_LOUD = 100;

    /**
     * Values of scriptMode checked by run; resumeScript additionally requires SCRIPT_PHASE_RUN.
     */
    public static final byte SCRIPT_IDLE = 0;
    public static final byte SCRIPT_SUSPENDED = 3;
    int moveFrames;

    /**
     * Height of the bar cap image, stored by drawBarPanel so drawMessageBox can offset from it.
     */
    int barThickness;

    private static final int SCRIPT_PHASE_RUN = 2;
    private static final int STATE_TEXT_BOX = 9;
    int prevCursorX;
    /**
     * Stored in and read from the settings record, last field of the layout.
     */
    byte playerIndex;

    
    public GameCanvas(Display display)
    {
        this.gameId = 131;
        this.channelCode = "013";
        this.deviceModel = "Z600";
        setFullScreenMode(true);
        // instance is set before GameEngine.init receives this canvas, so anything reached from
        // that call can already use GameCanvas.instance.
        instance = this;
        GameEngine.init(display, this);
        // The game draws into a fixed 240x320 area, and the coordinates throughout this class
        // assume that size.
        GameEngine.setScreenArea(0, 0, 240, 320);
        GameEngine.initScreen();
        Draw.init();
        // Slot headers are loaded at construction, so slotNames, slotTimes and slotUsable
        // are filled before any save or load menu is shown.
        loadRecordInfo();
        // BattleScreen and BattleManager are built before the settings record is read and the
        // title images are loaded; the constructor ends in state 1, the sound prompt.
        this.battleController = new BattleScreen();
        gameMenu = new BattleManager();
        initResources();
        initState();
    }


    
    public void startThread()
    {
        // Starts the loop only once; a second call finds gameThread set and does nothing.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }


    /**
     * Constructor tail, part one: reads the settings record (music volume and the stored flags)
     * before anything plays.
     */
    public void initResources() {
        loadRecord();
    }

    /**
     * Constructor tail, part two: opens on the sound prompt (state 1).
     */
    public void initState() {
        loadTitleImages();
    }


    
    // Writes the header of save slot "slot": used flag, location name and save time.
    public void saveRecordInfo(int slot)
    {
        // Only slots 0 to 2 exist; slot n is record n + 1 of the header store.
        if (slot >= 3)
            return;
            
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        
        try
        {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            
            // A written header always marks the slot as used. A header holding false comes only
            // from the first run of loadRecordInfo.
            slotUsable[slot] = true;
            dos.writeBoolean(slotUsable[slot]);
            // slotNames keeps null when caption is null, while the stored header gets an
            // empty string.
            slotNames[slot] = caption;
            if (caption != null)
                dos.writeUTF(caption);
            else
                dos.writeUTF("");
                
            // Calendar.MONTH counts from zero, hence the + 1.
            Calendar cal = Calendar.getInstance();
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            
            dos.writeInt(month);
            dos.writeInt(day);
            dos.writeInt(hour);
            dos.writeInt(minute);
            
            // Same text as loadRecordInfo builds. The numbers are not zero-padded, so five past
            // the hour shows as :5.
            slotTimes[slot] = day + "/" + month + " " + hour + ":" + minute;
            dos.flush();
            os.flush();
            
            byte[] data = os.toByteArray();
            // setRecord needs record slot + 1 to exist, which loadRecordInfo ensures by creating
            // three records on the first run.
            RecordStore db = RecordStore.openRecordStore("XianLvDB", true);
            db.setRecord(slot + 1, data, 0, data.length);
            db.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dos != null)
                    dos.close();
                if (os != null)
                    os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    
    // Reads the headers of the three save slots, creating empty ones on first run.
    public void loadRecordInfo()
    {
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        ByteArrayInputStream is = null;
        DataInputStream dis = null;
        
        try
        {
            RecordStore db = RecordStore.openRecordStore("XianLvDB", true);
            // First run: three one-field records holding false, which become ids 1, 2 and 3
            // because a fresh record store numbers records from 1.
            if (db.getNumRecords() == 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    
                    slotUsable[i] = false;
                    dos.writeBoolean(slotUsable[i]);
                    
                    dos.flush();
                    os.flush();
                    byte[] data = os.toByteArray();
                    db.addRecord(data, 0, data.length);
                }
            }
            else
            {
                // Slot i is record i + 1. An unused slot keeps whatever slotNames and slotTimes
                // held before, but the load menu shows emptyText for it anyway.
                for (int i = 0; i < 3; i++)
                {
                    byte[] data = db.getRecord(i + 1);
                    is = new ByteArrayInputStream(data);
                    dis = new DataInputStream(is);
                    
                    slotUsable[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + slotUsable[i]);
                    
                    if (slotUsable[i])
                    {
                        slotNames[i] = dis.readUTF();
                        int month = dis.readInt();
                        int day = dis.readInt();
                        int hour = dis.readInt();
                        int minute = dis.readInt();
                        
                        slotTimes[i] = day + "/" + month + " " + hour + ":" + minute;
                        System.out.println("recordTimes[i] = " + slotTimes[i]);
                    }
                }
            }
            
            db.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dos != null)
                    dos.close();
                if (os != null)
                    os.close();
                if (dis != null)
                    dis.close();
                if (is != null)
                    is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    
    public void saveSlotData(int slot, byte[] data)
    {
        try
        {
            // Each slot's body has its own store, named by appending the slot number, which holds
            // a single record.
            RecordStore db = RecordStore.openRecordStore("XianLvDB" + slot, true);
            if (db.getNumRecords() == 0)
            {
                db.addRecord(data, 0, data.length);
            }
            else
            {
                db.setRecord(1, data, 0, data.length);
            }
            db.closeRecordStore();
            // The header is written only after the body is stored; an exception before this point
            // leaves the old header in place.
            saveRecordInfo(slot);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    
    public byte[] loadSlotData(int slot)
    {
        try
        {
            // Returns null for a slot never saved or on any error, and loadGame treats null as
            // nothing to load.
            RecordStore db = RecordStore.openRecordStore("XianLvDB" + slot, true);
            if (db.getNumRecords() == 0)
            {
                return null;
            }
            byte[] data = db.getRecord(1);
            db.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    
    public void saveGame(int slot)
    {
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        
        try
        {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            
            // This layout is the save format, and a loader has to read it back field for field in
            // the same order and widths. Inserting, reordering or resizing any write here breaks
            // existing saves unless the version written first (saveVersion) changes with it.
            dos.writeInt(saveVersion);
            // getVariables gives names and values alternately, so n variables take 2n elements.
            Object[] scriptVars = ScriptRunner.getVariables();
            
            // name/value pairs
            int count = scriptVars.length / 2;
            dos.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                dos.writeUTF((String)scriptVars[i * 2]);
                dos.writeInt(((Integer)scriptVars[i * 2 + 1]).intValue());
            }
            
            // writeUTF throws NullPointerException on null. If chapterScript is null, nothing is
            // saved for the slot.
            dos.writeUTF(chapterScript);
            // The live position and camera. loadGame puts them into the loaded fields for
            // restoreSavedPosition rather than applying them at once.
            dos.writeByte(player.direction);
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            
            // Active party. Each member is written as role id, equipment ids, level, skill ids and
            // 21 ints of stats.
            int unitCount = partyMembers.size();
            dos.writeInt(unitCount);
            for (int j = 0; j < unitCount; j++)
            {
                Player unit = (Player)partyMembers.elementAt(j);
                dos.writeShort(unit.roleId);
                
                // No equipment count is written, so the reader must already know equipSlots.length
                // for each unit. An empty slot is stored as -1.
                for (int k = 0; k < unit.equipSlots.length; k++)
                {
                    if (unit.equipSlots[k] == null)
                    {
                        dos.writeShort(-1);
                    }
                    else
                    {
                        dos.writeShort(unit.equipSlots[k].id);
                    }
                }
                
                dos.writeShort(unit.level);
                // Skills are stored by id, and loadGame relearns them in this order.
                int skillCount = unit.knownSkills.size();
                dos.writeInt(skillCount);
                
                for (int k = 0; k < skillCount; k++)
                {
                    dos.writeInt(((EquipDef)unit.knownSkills.elementAt(k)).id);
                }
                
                // Twenty-one ints in this order; loadGame reads them back in the same order after
                // level and skills.
                dos.writeInt(unit.hp);
                dos.writeInt(unit.mp);
                dos.writeInt(unit.maxHp);
                dos.writeInt(unit.maxMp);
                dos.writeInt(unit.attack);
                dos.writeInt(unit.defense);
                dos.writeInt(unit.speed);
                dos.writeInt(unit.hitRate);
                dos.writeInt(unit.dodgeRate);
                dos.writeInt(unit.critRate);
                dos.writeInt(unit.attackBonus);
                dos.writeInt(unit.defenseBonus);
                dos.writeInt(unit.speedBonus);
                dos.writeInt(unit.hitBonus);
                dos.writeInt(unit.dodgeBonus);
                dos.writeInt(unit.critBonus);
                dos.writeInt(unit.maxHpBonus);
                dos.writeInt(unit.maxMpBonus);
                dos.writeInt(unit.exp);
                dos.writeInt(unit.luckBonus);
                dos.writeInt(unit.cultivationLevel);
            }
            
            // Benched members, with the same per-member layout as the party above.
            unitCount = benchedMembers.size();
            dos.writeInt(unitCount);
            for (int j = 0; j < unitCount; j++)
            {
                Player unit = (Player)benchedMembers.elementAt(j);
                dos.writeShort(unit.roleId);
                
                for (int k = 0; k < unit.equipSlots.length; k++)
                {
                    if (unit.equipSlots[k] == null)
                    {
                        dos.writeShort(-1);
                    }
                    else
                    {
                        dos.writeShort(unit.equipSlots[k].id);
                    }
                }
                
                dos.writeShort(unit.level);
                int skillCount = unit.knownSkills.size();
                dos.writeInt(skillCount);
                
                for (int k = 0; k < skillCount; k++)
                {
                    dos.writeInt(((EquipDef)unit.knownSkills.elementAt(k)).id);
                }
                
                dos.writeInt(unit.hp);
                dos.writeInt(unit.mp);
                dos.writeInt(unit.maxHp);
                dos.writeInt(unit.maxMp);
                dos.writeInt(unit.attack);
                dos.writeInt(unit.defense);
                dos.writeInt(unit.speed);
                dos.writeInt(unit.hitRate);
                dos.writeInt(unit.dodgeRate);
                dos.writeInt(unit.critRate);
                dos.writeInt(unit.attackBonus);
                dos.writeInt(unit.defenseBonus);
                dos.writeInt(unit.speedBonus);
                dos.writeInt(unit.hitBonus);
                dos.writeInt(unit.dodgeBonus);
                dos.writeInt(unit.critBonus);
                dos.writeInt(unit.maxHpBonus);
                dos.writeInt(unit.maxMpBonus);
                dos.writeInt(unit.exp);
                dos.writeInt(unit.luckBonus);
                dos.writeInt(unit.cultivationLevel);
            }
            
            // Flags, then the bag: money, play time and spirit, followed by goods and equipment.
            dos.writeBoolean(flying);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(playerStats.money);
            dos.writeInt(playerStats.playTime);
            dos.writeInt(playerStats.spirit);
            
            // The count written is half the array length while every element is written, so the
            // array holds id, count pairs, and loadGame reads that many pairs back.
            int[] itemIds = playerStats.getGoods();
            if (itemIds == null)
            {
                dos.writeShort(0);
            }
            else
            {
                dos.writeShort(itemIds.length / 2);
                for (int j = 0; j < itemIds.length; j++)
                {
                    dos.writeShort(itemIds[j]);
                }
            }
            
            itemIds = playerStats.getEquipments();
            if (itemIds == null)
            {
                dos.writeShort(0);
            }
            else
            {
                dos.writeShort(itemIds.length / 2);
                for (int j = 0; j < itemIds.length; j++)
                {
                    dos.writeShort(itemIds[j]);
                }
            }
            
            unitCount = activeQuests.size();
            dos.writeShort(unitCount);
            if (unitCount > 0)
            {
                // Quests are written from last to first. The reader therefore gets them in reverse
                // of the order in activeQuests.
                for (int j = unitCount - 1; j >= 0; j--)
                {
                    ActorSlot quest = (ActorSlot)activeQuests.elementAt(j);
                    dos.writeShort(quest.quest.id);
                    dos.writeByte(quest.state);
                }
            }
            
            // Tail of the record: battle and mode settings, then one name per roleDefs entry.
            dos.writeBoolean(autoBattle);
            dos.writeInt(extraValue);
            dos.writeBoolean(autoMode);
            dos.writeByte(difficulty);
            
            // No count precedes these names, so the reader must expect exactly roleDefs.length
            // strings.
            for (int j = 0; j < roleDefs.length; j++)
            {
                dos.writeUTF(roleDefs[j].name);
            }
            
            dos.flush();
            os.flush();
            
            byte[] data = os.toByteArray();
            saveSlotData(slot, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dos != null)
                    dos.close();
                if (os != null)
                    os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }



    public void loadGame(int slot) {
        // Any running script is stopped before the loaded state replaces the current one.
        stepScript();
        byte[] data = loadSlotData(slot);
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
            // Only version 100 is read. Any other value leaves every game field untouched, and the
            // method returns without error.
            if (version == 100) {
                int scriptVarsCount = dis.readInt();
                // setVar adds to the variables that startGame has just reset, so only names stored
                // in the save end up set.
                for (int i = 0; i < scriptVarsCount; i++) {
                    ScriptRunner.setVar(dis.readUTF(), dis.readInt());
                }
                chapterScript = dis.readUTF();
                // The map is not loaded yet, so position and camera wait in the loaded fields
                // until restoreSavedPosition applies them.
                loadedDirection = dis.readByte();
                loadedPlayerX = dis.readInt();
                loadedPlayerY = dis.readInt();
                loadedCameraX = dis.readInt();
                loadedCameraY = dis.readInt();
                partyMembers.removeAllElements();
                int partyCount = dis.readInt();
                for (int i = 0; i < partyCount; i++) {
                    short roleId = dis.readShort();
                    // The Player is rebuilt from its role definition and then overwritten field by
                    // field from the save.
                    Player p = new Player(findRoleDef(roleId));
                    for (int k = 0; k < p.equipSlots.length; k++) {
                        short equipId = dis.readShort();
                        if (equipId >= 0) {
                            p.equipSlots[k] = findEquipDef(equipId);
                        } else {
                            p.equipSlots[k] = null;
                        }
                    }
                    p.setLevel(dis.readShort(), false);
                    // The saved list below is every skill the member knows, in learning order.
                    p.knownSkills.removeAllElements();
                    p.skills.removeAllElements();
                    p.summons.removeAllElements();
                    // Recomputed so checkLevelUp does not repeat tips already passed. Level 35
                    // gives 4, so the next tip fires at level 40; any level under 10 gives 2.
                    p.milestone = Math.max(2, p.level / 10 + 1);
                    int skillCount = dis.readInt();
                    for (int k = 0; k < skillCount; k++) {
                        int skillId = dis.readInt();
                        EquipDef skill = findSkillDef(skillId);
                        p.learnSkill(skill);
                    }
                    // The saved stats are set after setLevel and learnSkill, so they override
                    // whatever those calls computed, and refreshStats runs last.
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
                    p.luckBonus = dis.readInt();
                    p.cultivationLevel = dis.readInt();
                    p.refreshStats();
                    // addPartyMember ignores a second member with the same roleId.
                    addPartyMember(p);
                }
                benchedMembers.removeAllElements();
                int benchedCount = dis.readInt();
                // Benched members use the same layout as the party entries above.
                for (int i = 0; i < benchedCount; i++) {
                    short roleId = dis.readShort();
                    Player p = new Player(findRoleDef(roleId));
                    for (int k = 0; k < p.equipSlots.length; k++) {
                        short equipId = dis.readShort();
                        if (equipId >= 0) {
                            p.equipSlots[k] = findEquipDef(equipId);
                        } else {
                            p.equipSlots[k] = null;
                        }
                    }
                    p.setLevel(dis.readShort(), false);
                    // The saved list below is every skill the member knows, in learning order.
                    p.knownSkills.removeAllElements();
                    p.skills.removeAllElements();
                    p.summons.removeAllElements();
                    p.milestone = Math.max(2, p.level / 10 + 1);
                    int skillCount = dis.readInt();
                    for (int k = 0; k < skillCount; k++) {
                        int skillId = dis.readInt();
                        EquipDef skill = findSkillDef(skillId);
                        p.learnSkill(skill);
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
                    p.luckBonus = dis.readInt();
                    p.cultivationLevel = dis.readInt();
                    p.refreshStats();
                    benchedMembers.addElement(p);
                }
                flying = dis.readBoolean();
                soundEnabled = dis.readBoolean();
                // The first element of partyMembers becomes the player. If the vector is empty
                // here, firstElement throws and the catch below ends loading with the later fields
                // unread.
                player = (Player) partyMembers.firstElement();
                // Fly mode follows the restored script variable fly, not the flying flag read just
                // above.
                if (ScriptRunner.getVar("fly") == 0) {
                    setFlyMode(false);
                } else {
                    setFlyMode(true);
                }
                // startGame cleared the sprite lists before loading, so the leader is added back
                // here.
                addSprite(player);
                playerStats = new PlayerStats();
                playerStats.money = dis.readInt();
                playerStats.playTime = dis.readInt();
                playerStats.spirit = dis.readInt();
                short goodCount = dis.readShort();
                // Each of goodCount entries is an id followed by a count, as saveGame wrote them.
                if (goodCount > 0) {
                    for (int i = 0; i < goodCount; i++) {
                        ObjectDef item = findGoodsDef(dis.readShort());
                        short count = dis.readShort();
                        playerStats.addGoods(item, count);
                    }
                }
                short equipCount = dis.readShort();
                if (equipCount > 0) {
                    for (int i = 0; i < equipCount; i++) {
                        Item2 equipment = findEquipDef(dis.readShort());
                        short count = dis.readShort();
                        playerStats.addEquipment(equipment, count);
                    }
                }
                GameCanvas.activeQuests.removeAllElements();
                short taskCount = dis.readShort();
                if (taskCount > 0) {
                    // saveGame wrote the quests last to first, and getTaskEntry inserts master
                    // quests at 0 and others after the last master. Together this restores the
                    // order: [M1, M2, N1, N2] is read as N2, N1, M2, M1 and rebuilt as [M1, M2,
                    // N1, N2].
                    for (int i = 0; i < taskCount; i++) {
                        int taskId = dis.readShort();
                        ActorSlot task = getTaskEntry(taskId);
                        // The entry comes from getTaskEntry, so a missing quest entry is created
                        // first and then given its saved state.
                        task.state = dis.readByte();
                    }
                }
                autoBattle = dis.readBoolean();
                extraValue = dis.readInt();
                autoMode = dis.readBoolean();
                difficulty = dis.readByte();
                // No count is stored for the names, so the save holds one name per entry of
                // roleDefs. roleDefs must therefore have the same length as when the save was
                // written.
                for (int i = 0; i < roleDefs.length; i++) {
                    roleDefs[i].name = dis.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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



    public void loadTitleImages() {
        // The sound prompt of state 1 needs bgImage and soundPromptImage. The cover and corner
        // images are loaded here as well, so framed panels work from the start.
        tempImage = null;

        bgImage = Draw.loadImage("/logo/biaoti.png");
        soundPromptImage = Draw.loadImage("/logo/soundAsk.png");

        titleImage = Draw.loadImage("/pic/fengmian" + imageExt);
        dzsImage = Draw.loadImage("/pic/d_zs" + imageExt);
        // Reset so the sound bar appears 30 frames after each entry into state 1.
        introFrames = 0;
        soundBarShown = false;
        sceneState = 1;
    }



    public void loadGameImages() {
        // Logo images and the image cache are released before the title assets load. Each title
        // image is loaded only if it is missing, so a later return to the title reuses the ones
        // still held.
        clearImages();
        GameEngine.imageCache.clear();
        if (titleImage == null) {
            titleImage = Draw.loadImage("/pic/fengmian" + imageExt);
        }
        if (bigLabelImage == null) {
            bigLabelImage = Draw.loadImage("/pic/dazi" + imageExt);
        }
        if (smallLabelImage == null) {
            smallLabelImage = Draw.loadImage("/pic/xiaozi" + imageExt);
        }
        if (menuPlateImages == null) {
            menuPlateImages = new Image[3];
            for (int i = 0; i < menuPlateImages.length; i++) {
                menuPlateImages[i] = Draw.loadImage("/pic/j" + i + imageExt);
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
            faceAnim = loadAnimation(actionPath, "face", imageFiles);
        }
        // Title music starts here, so it also restarts whenever a battle loss or the quit prompt
        // leads back to the title.
        playSong("fengmian");
        GameEngine.initScreen();
        sceneState = 2;
    }



    public void loadDataFiles() {
        // Each loader catches its own errors, so a faulty file leaves its table partly filled
        // while the others still load. startGame calls this on every start, so names changed by
        // setPlayerName go back to their file values until a save restores them.
        try {
            loadRoleDefs("/role.tbd");
            loadNpcDefs("/npc.tbd");
            loadEnemyDefs("/enemy.tbd");
            loadSkillDefs("/skill.tbd");
            loadGoodsDefs("/item.tbd");
            loadEquipDefs("/equip.tbd");
            loadDropDefs("/drop.tbd");
            loadQuestDefs("/task.tbd");
            loadCultivationDefs("/xiuwei.tbd");
        } catch (Exception e) {
            Draw.handleException(e);
        }
    }



    public void releaseImages() {
        // Title menu images are dropped when a game starts; loadGameImages reloads the missing
        // ones on the way back.
        bigLabelImage = null;
        smallLabelImage = null;
        menuPlateImages = null;
        titleImage = null;
    }



    public void resetSpawn() {
        // Draw.random leaves out its upper bound (pickEncounter uses it as an index), so the delay
        // is 50, 100 or 150 frames.
        spawnDelay = Draw.random(1, 4) * 50;
        spawnTimer = 0;
    }



    public void updateSpawn() {
        spawnTimer++;
        // Bursts are spawned in the 95x35 box at (120, 275) on the title screen.
        if (spawnTimer > spawnDelay) {
            spawnParticles(120, 275, 95, 35);
            resetSpawn();
        }
    }



    public void spawnParticles(int centerX, int centerY, int width, int height) {
        // 5 to 9 particles, each of type 0, 1 or 2, aimed at a random point in the box.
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
            // Finished particles are removed in place, and i-- keeps the next one from being
            // skipped.
            if (p.finished) {
                particles.removeElementAt(i);
                i--;
            } else {
                p.update();
            }
        }
        updateSpawn();
    }



    public void drawParticles(Graphics g) {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.elementAt(i);
            p.draw(g, cameraX, cameraY, 0, 0);
        }
    }



    public void loadUiImages() {
        // Assets for play: the back icon from the pak, the HUD and gauge images, and a 240x320
        // image that startBattle fills with the map snapshot.
        assetLoader = new AssetLoader("/res.pak");

        backImage = assetLoader.loadImage("/fanhui" + imageExt);
        menuImage = Draw.loadImage(picDir + "caidan" + imageExt);
        bagImage = Draw.loadImage(picDir + "jinnang" + imageExt);
        gaugeImage = Draw.loadImage(picDir + "xianping_s" + imageExt);
        hintImage = Draw.loadImage(picDir + "xianping" + imageExt);
        key1Image = Draw.loadImage(picDir + "num1" + imageExt);
        key7Image = Draw.loadImage(picDir + "num7" + imageExt);

        BattleScreen.background = Image.createImage(240, 320);
        // New line vectors for each start, so reward lines from an earlier game do not carry over.
        lineTexts = new Vector();
        lineAges = new Vector();
        shownLineCount = 0;
        lineTickCounter = 0;
    }



    public void clearState() {
        Audio.resetWeather((byte) 0);

        // Drops the map, leader, party and sprites, then asks for garbage collection. Benched
        // members and quests are left as they are.
        gameMap = null;
        player = null;
        partyMembers.removeAllElements();
        clearSprites();
        GameEngine.imageCache.clear();
        System.gc();
    }



    public void startGame(int slot) {
        // The order matters: the definition tables must be loaded before loadGame resolves saved
        // ids, and variables are reset before loadGame sets the saved ones.
        releaseImages();
        loadUiImages();
        loadDataFiles();
        clearSprites();
        ScriptRunner.resetVars();
        isLoading = false;
        // A negative slot starts a new game from start.s; otherwise the slot is loaded and its
        // chapter script runs again.
        if (slot < 0) {
            loadedFromSave = false;
            newGame();
            setScriptPath("start.s");
        } else {
            loadedFromSave = true;
            loadGame(slot);
            setScriptPath(chapterScript);
        }
        System.err.println("scriptState:" + scriptMode);
    }



    public void newGame() {
        GameCanvas.activeQuests.removeAllElements();
        autoBattle = false;
        extraValue = 0;
        benchedMembers.removeAllElements();
        partyMembers.removeAllElements();
        // The first entry of roleDefs is the starting character, so roleDefs must already be
        // loaded and non-empty.
        player = new Player(roleDefs[0]);
        player.init();
        addPartyMember(player);
        addSprite(player);
        playerStats = new PlayerStats();
        // A new game starts with the flying flag set and difficulty 0.
        flying = true;
        autoMode = false;
        difficulty = 0;
    }



    public void startBet(String hint, byte mode) {
        betMode = mode;
        // The three ball images fill frames 1 to 3 of the machine animation, and updateBetRoll
        // later swaps in the rolled balls.
        ballImages = new Image[3];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = Draw.loadImage(picDir + "ball" + i + imageExt);
        }
        Image[] frames = new Image[4];
        frames[0] = Draw.loadImage(picDir + "laohuji" + imageExt);
        frames[1] = ballImages[0];
        frames[2] = ballImages[1];
        frames[3] = ballImages[2];
        betAnim = Animation.load(picDir + "laohuji" + ".a2", frames);
        betCounter = 0;
        dialogText = hint;
        // A null hint gets a default confirm prompt.
        if (dialogText == null) {
            dialogText = "确定键开始！";
        }
        sceneState = 22;
        betPhase = 0;
    }



    public void beginBet(String hint, byte mode) {
        // Script command 104: shows the bet and pauses the script in state 22, which
        // updateBetPhase resumes.
        startBet(hint, mode);
        pauseScript();
    }



    public void updateBetRoll() {
        if (betAnim == null) {
            return;
        }
        betCounter++;
        // Runs once the rolling action has played through in phase 1.
        if (betPhase == 1 && betCounter > betAnim.actions[1].frameCount) {
            byte[] weights;
            if (betMode == 0) {
                weights = betWeightsLow;
            } else {
                weights = betWeightsHigh;
            }
            // 0: all different, 1: two alike, 2: all alike
            int outcome = Draw.weightedRandom(weights, true);
            int[] ballValues = new int[3];
            // Two alike: if the first two values differ, the third copies one of them; if they are
            // equal, the third is moved by 1 or 2 mod 3, so it differs. From 1, 1 the third is 2
            // or 0.
            if (outcome == 2) {
                int r = Draw.random(0, 3);
                ballValues[2] = r;
                ballValues[1] = r;
                ballValues[0] = r;
            } else if (outcome == 1) {
                ballValues[0] = Draw.random(0, 3);
                ballValues[1] = Draw.random(0, 3);
                if (ballValues[0] != ballValues[1]) {
                    ballValues[2] = ballValues[Draw.random(0, 2)];
                } else {
                    ballValues[2] = (ballValues[0] + Draw.random(1, 3)) % 3;
                }
            } else {
                // All different: stepping by 1 or 2 twice around 3 gives three distinct values.
                // From 1 with step 1 the balls are 1, 2, 0.
                int step = Draw.random(1, 3);
                ballValues[0] = Draw.random(0, 3);
                ballValues[1] = (ballValues[0] + step) % 3;
                ballValues[2] = (ballValues[1] + step) % 3;
            }
            // The script reads the outcome, 0, 1 or 2, from lastBet.
            ScriptRunner.setVar("lastBet", outcome);
            for (int i = 0; i < 3; i++) {
                betAnim.setImage(i + 1, ballImages[ballValues[i]]);
            }
            betCounter = 0;
            betPhase = 2;
        }
    }



    public void updateBetPhase() {
        // Phase 0 waits for confirm to start rolling, phase 1 advances in updateBetRoll, and phase
        // 2 waits for confirm to leave.
        if (betPhase == 0) {
            if (isKeyConfirm()) {
                betCounter = 0;
                betPhase = 1;
            }
        } else if (betPhase == 2) {
            if (isKeyConfirm()) {
                betAnim = null;
                // The bet state is kept in savedState before switching to STATE_WORLD and resuming
                // the script.
                savedState = sceneState;
                sceneState = STATE_WORLD;
                resumeScript();
            }
        }
    }



    public void drawBet(Graphics g) {
        if (betAnim == null) {
            return;
        }
        // The map is drawn first and dimmed by -2013265920, which is 0x88000000, black at alpha
        // 136, before the machine is drawn.
        renderFrame(g);
        GameEngine.resetClip(g);
        Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
        int x = -1;
        int y = 60;
        if (betPhase == 0) {
            betAnim.drawLoop(g, 0, betCounter - 1, x, y, false);
            // The prompt shows on two frames of every four, so it blinks.
            if ((betCounter & 3) < 2) {
                GameEngine.resetClip(g);
                GameEngine.font.drawText(g, dialogText, (240 - GameEngine.font.stringWidth(dialogText)) >> 1, y + 150,
                        0x00FFFF00, 0x00000000, (byte) 1);
            }
        } else if (betPhase == 1) {
            betAnim.paintAction(g, 1, betCounter - 1, x, y, false);
        } else if (betPhase == 2) {
            betAnim.paintAction(g, 2, betCounter - 1, x, y, false);
            // The continue prompt appears only after the result action has played.
            if (betCounter > betAnim.actions[2].frameCount) {
                GameEngine.resetClip(g);
                GameEngine.font.drawText(g, "确定键继续！",
                        (240 - GameEngine.font.stringWidth("确定键继续！")) >> 1, y + 150,
                        0x00FFFF00, 0x00000000, 1, (byte) 1);
            }
        }
    }



    public void startEffect() {
        String[] imageFiles = {"eff17", "eff5", "eff6"};
        eventAnim = loadAnimation(actionPath, "eff17", imageFiles);
        animTimer = 0;
        // Each live type-3 monster on screen that is not already being pulled is pulled to the
        // view centre over the effect's first action and marked for removal.
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (!sprite.removed && sprite.type == 3) {
                Monster monster = (Monster) sprite;
                if (monster.pullState == 0) {
                    monster.pullTo((cameraX + (240 - monster.width >> 1)), cameraY + (320 / 2),
                            eventAnim.actions[0].frameCount);
                    monster.pendingKill = true;
                }
            }
        }
        sceneState = STATE_SUCK_STAR;
    }



    public void beginEffect() {
        startEffect();
        // Script side: marks autoBattle, sets extraValue to 5 and pauses the script in state 21.
        autoBattle = true;
        extraValue = 5;
        pauseScript();
    }



    public void updateEffect() {
        updateSprites();
        animTimer++;
        if (animTimer > eventAnim.actions[0].frameCount) {
            // Each marked monster settles its own reward roll, and settleBattleRewards draws those
            // enemies from encounters, not from the monster itself.
            for (int i = 0; i < drawables.size(); i++) {
                Sprite sprite = (Sprite) drawables.elementAt(i);
                if (!sprite.removed && sprite.type == 3) {
                    Monster monster = (Monster) sprite;
                    // Each marked monster settles rewards once. Setting removed and clearing
                    // pendingKill keeps it out of later passes.
                    if (monster.pendingKill) {
                        settleBattleRewards();
                        monster.removed = true;
                        monster.pendingKill = false;
                    }
                }
            }
            // The effect state is kept in savedState before switching to STATE_WORLD and resuming
            // the script.
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }



    public void drawEffect(Graphics g) {
        renderFrame(g);
        if (eventAnim != null) {
            eventAnim.drawLoop(g, 0, animTimer - 1, 120, 213, false);
        }
    }



    public void addEncounter(int enemyId, int weight, int modifier) {
        // Script command 121. weight is compared with a percent roll in pickEncounter; when a roll
        // is not below the summed weights, the pick falls back to uniform.
        Encounter encounter = new Encounter(enemyId, weight, modifier);
        encounters.addElement(encounter);
    }



    /**
     * Party size sets the enemy count: one member gives 1 or 2 enemies, larger parties 2 or 3.
     * Each enemy adds gold and exp to the two running totals.
     */
    public void settleBattleRewards() {
        // Enemy count and per-enemy rolls follow startEncounter's rule, but no battle is fought;
        // the totals go straight to the bag and the party.
        int[] totals = new int[2];
        int enemyCount = 0;
        if (partyMembers.size() == 1) {
            enemyCount = Draw.random(1, 3);
        } else {
            enemyCount = Draw.random(2, 4);
        }
        Encounter[] enemies = new Encounter[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemies[i] = pickEncounter();
            MapDef def = enemies[i].rewards;
            // Base gold is the table money times one plus the leader's tens of levels: money 10 at
            // level 25 gives 30.
            int gold = def.money * (this.player.level / 10 + 1);
            if (def.moneyRange > 0) {
                // With money 10, range 5 and level 5, gold is 10 plus a roll from 10 to 14, so 20
                // to 24.
                gold += Draw.random(gold, def.money + def.moneyRange);
            }
            totals[0] = totals[0] + gold;
            int expRoll = Draw.random(def.exp, def.exp + def.expRange);
            // Exp is a roll from exp up to exp + expRange - 1, times the leader's level.
            totals[1] = totals[1] + expRoll * this.player.level;
        }
        // Both totals are divided by ten with truncation. 24 gold becomes 2, and a total under 10
        // gives no line and no gain.
        totals[0] = (totals[0] / 10);
        totals[1] = (totals[1] / 10);
        if (totals[0] > 0) {
            addLine(silverGainLabel + totals[0]);
        }
        if (totals[1] > 0) {
            addLine(expGainText + totals[1]);
        }
        playerStats.money += totals[0];
        boolean leveledUp = false;
        // Every party member gets the full exp total rather than a share. The level-up check is
        // strictly greater than nextExp.
        for (int i = 0; i < partyMembers.size(); i++) {
            Player member = (Player) partyMembers.elementAt(i);
            member.exp += totals[1];
            if (member.exp > member.nextExp) {
                leveledUp = true;
            }
        }
        // Only the leader's levelUp is called, once, however many members passed nextExp.
        if (leveledUp) {
            this.player.levelUp();
        }
    }



    /**
     * Returns null when encounters is empty. With weights 30 and 50, a roll of 40 skips the first
     * entry (40 >= 30) and leaves 10, which picks the second.
     */
    public Encounter pickEncounter() {
        if (this.encounters.isEmpty()) {
            return null;
        }
        // Weighted pick; falls back to a uniform pick when the roll exceeds the total weight
        int roll = Draw.randomPercent();
        for (int i = 0; i < this.encounters.size(); i++) {
            Encounter encounter = (Encounter) this.encounters.elementAt(i);
            if (roll < encounter.weight) {
                return encounter;
            }
            roll -= encounter.weight;
        }
        // Reached only when the roll is not below the summed weights.
        int index = Draw.random(0, this.encounters.size());
        return (Encounter) this.encounters.elementAt(index);
    }



    public void startEncounter() {
        if (this.encounters.isEmpty()) {
            return;
        }
        int enemyCount = 0;
        int i = 0;
        // One member meets 1 or 2 enemies and a larger party 2 or 3, each picked by weight.
        if (partyMembers.size() == 1) {
            enemyCount = Draw.random(1, 3);
        } else {
            enemyCount = Draw.random(2, 4);
        }
        Encounter[] enemies = new Encounter[enemyCount];
        i = 0;
        while (i < enemyCount) {
            enemies[i] = pickEncounter();
            i++;
        }
        // A random battle: no follow-up script, defeat counts, background 0.
        startBattle(true, enemies, null, false, 0);
    }



    public void startBattle(boolean recordState, Encounter[] enemies, String followUpScript, boolean ignoreDefeat, int bgIndex) {
        // The leader prepares first, then the party is copied into an array for BattleScreen.
        this.player.prepareBattle();
        Player[] party = new Player[partyMembers.size()];
        partyMembers.copyInto(party);
        battleController.start(party, enemies, followUpScript, ignoreDefeat, bgIndex);
        // The current map and its type-2 sprites, tinted, are drawn into the shared background
        // image now, because state 20 paints only the battle.
        renderToImage(BattleScreen.background, tintColor, tintAlpha);

        // The current song is kept in resumeSong so updateBattle can play it again after a win.
        resumeSong = currentSong;
        playSong("qitayewai");
        sceneState = STATE_BATTLE;
    }



    public void startBattleFromIds(int id1, int id2, int id3, int enemyModifier, String followUpScript, boolean ignoreDefeat, int bgIndex) {
        Vector enemyList = new Vector();
        // Each non-negative id becomes an Encounter with weight -1 and modifier 0; a negative id
        // leaves that place empty.
        if (id1 >= 0) {
            enemyList.addElement(new Encounter(id1, -1, 0));
        }
        if (id2 >= 0) {
            enemyList.addElement(new Encounter(id2, -1, 0));
        }
        if (id3 >= 0) {
            enemyList.addElement(new Encounter(id3, -1, 0));
        }
        // With no enemies nothing starts, and the script is not paused.
        if (enemyList.size() == 0) {
            return;
        }
        Encounter[] enemies = new Encounter[enemyList.size()];
        enemyList.copyInto(enemies);
        // A negative enemyModifier leaves the enemies without a modifier.
        if (enemyModifier >= 0) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].setModifier(enemyModifier);
            }
        }
        startBattle(true, enemies, followUpScript, ignoreDefeat, bgIndex);
        // Script command 79 waits here; updateBattle resumes it after a win or an ignored defeat.
        pauseScript();
    }



    public void run() {
        long frameStart = System.currentTimeMillis();
        // Loops until exitGame clears DoMidlet.instance.started, then shuts the midlet down.
        while (DoMidlet.instance.started) {
            if (!isShown()) {
                // Sleeps while hidden: a bare spin here can keep the thread from ever seeing the
                // canvas shown.
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // While paused, no input or logic runs. Once GameEngine.loadResources(10, true)
            // returns true, the music restarts and play continues.
            if (paused) {
                if (GameEngine.loadResources(10, true)) {
                    restartSong();
                    paused = false;
                }
                repaint();
                serviceRepaints();
                continue;
            }
            // A running script is updated only on the world screen; modal screens leave it waiting
            // until they resume it.
            if (scriptMode != SCRIPT_IDLE && scriptMode != SCRIPT_SUSPENDED) {
                if (sceneState == STATE_WORLD) {
                    scriptRunner.update();
                }
            } else if (this.nextScriptPath != null) {
                System.out.println("Run Script: " + this.nextScriptPath);
                if (this.scriptRunner == null) {
                    this.scriptRunner = new ScriptRunner(instance);
                }
                this.currentScript = this.nextScriptPath;
                this.nextScriptPath = null;
                this.scriptRunner.load("/script/" + this.currentScript);
                continue;
            }
            try {
                frameStart = System.currentTimeMillis();
                // Frame order: input by state (tick), key dropping (updateInputLock), Draw.tick,
                // logic by state (updateFrame), then a synchronous paint through serviceRepaints.
                tick();
                updateInputLock();
                Draw.tick();
                updateFrame();
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Aim for 60 ms per frame, but always sleep at least 5 ms
                long sleepMillis = 60L - (System.currentTimeMillis() - frameStart);
                if (sleepMillis < 5L) {
                    sleepMillis = 5L;
                }
                try {
                    if (fastMode) {
                        Thread.sleep(1L);
                    } else {
                        Thread.sleep(sleepMillis);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        DoMidlet.instance.shutdown();
    }



    public byte getState() {
        // Returns the script phase, not sceneState.
        return this.scriptMode;
    }



    public void setState(byte mode) {
        this.scriptMode = mode;
    }



    void releaseLogoImages() {
        this.bgImage = null;
        this.backgroundImage = null;
        this.images = null;
        this.overlayImage1 = null;
        this.frameImage = null;
    }



    public void updateFrame() {
        this.currentIndex++;
        switch (sceneState) {
            case 0:
                // Each logo frame row holds its display time at index 6
                try {
                    // The logo timing comes from this sleep on the game thread, on top of run's
                    // own frame sleep.
                    Thread.sleep(logoFrames[frameIndex][6]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                frameIndex++;
                // After the last row the title loads (state 2) and the logo images are released.
                if (frameIndex >= logoFrames.length) {
                    loadGameImages();
                    releaseLogoImages();
                }
                break;
            case 2:
                updateParticles();
                break;
            case STATE_LOADING:
                actionIndex++;
                // The loading screen is painted once before the script goes on.
                if (actionIndex > 1) {
                    savedState = sceneState;
                    resumeScript();
                }
                break;
            case STATE_WORLD:
                updateWorld();
                // checkLevelUp also advances each member's milestone, so each tip shows only once.
                if (checkLevelUp()) {
                    showLevelUpTip();
                }
                break;
            case STATE_CAMERA_PAN:
                updateMove();
                break;
            case 7:
                updateSprites();
                updateBlink();
                break;
            case 8:
                gameMenu.update();
                if (gameMenu.finished) {
                    // The menu may have changed the fly variable, so fly mode is applied again
                    // before the state returns.
                    if (ScriptRunner.getVar("fly") == 0) {
                        setFlyMode(false);
                    } else {
                        setFlyMode(true);
                    }
                    busy = false;
                    savedState = sceneState;
                    sceneState = menuReturnState;
                    resumeScript();
                }
                break;
            case STATE_TEXT_BOX:
                if (currentDialog != null) {
                    // Sprites keep moving behind a bubble only when the bubble was opened from the
                    // world.
                    if (bubbleReturnState == 5) {
                        updateSprites();
                    }
                    currentDialog.update();
                }
                break;
            case STATE_INTRO:
                advanceIntro();
                break;
            case STATE_WAIT:
                advanceCountdown();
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
                if (editDialog != null) {
                    editDialog.update();
                }
                break;
            case STATE_BATTLE:
                updateBattle();
                break;
            case STATE_SUCK_STAR:
                updateEffect();
                break;
            case 22:
                updateBetRoll();
                break;
            case STATE_MENU:
                if (currentMenu != null) {
                    currentMenu.update();
                }
                break;
            case 37:
                // animIndex runs from 0 to animLimit inclusive, then restarts.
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
        // Text box, toast, reward lines and Audio advance every frame, whatever the state.
        this.updateTextBox();
        this.updateMessages();
        this.updateLines();
        Audio.update();
    }



    public void showChoice(String prompt, String[] options, boolean cancelable) {
        // A null or empty prompt shows the option list alone.
        if (prompt == null) {
            choiceDialog = null;
        } else if (prompt.length() == 0) {
            choiceDialog = null;
        } else {
            choiceDialog = new BattlePanel(prompt, 190, GameEngine.font,
                    panelStyle, (byte) 1);
            choiceDialog.setView(100, GameEngine.font.getHeight(), 2);
        }
        int listY = GameEngine.font.getHeight() + 5;
        choiceList = new Menu(options, 120, listY, 3, GameEngine.font,
                true);
        choiceCancelable = cancelable;
        // lastchoice is preset to -1, so a read before any answer sees -1.
        ScriptRunner.setVar("lastchoice", -1);
        sceneState = STATE_CHOICE;
    }



    public void showTask(int questId, boolean acceptOnly) {
        Item quest = findQuestDef(questId);
        // An unknown quest id only logs, and sceneState stays as it was.
        if (quest == null) {
            System.out.println("No Such Task: " + questId);
            return;
        }
        String text = quest.name + "\n" + quest.description;
        confirmDialog = new BattlePanel(text, 190, GameEngine.font,
                panelStyle, (byte) 1);
        confirmDialog.setView(100, GameEngine.font.getHeight(), 2);
        int menuY = GameEngine.font.getHeight() + 5;
        String[] options = questChoices;
        // When acceptOnly is true, only the accept option is offered.
        if (acceptOnly) {
            options = new String[1];
            options[0] = questChoices[0];
        }
        confirmMenu = new Menu(options, 120, menuY, options.length,
                GameEngine.font);
        // currentTask is what handleTaskConfirm accepts on row 0.
        currentTask = quest;
        sceneState = 12;
    }


    /**
     * Script command 59: offers the quest and waits for the answer (handleTaskConfirm resumes).
     */
    public void offerTask(int questId, boolean acceptOnly) {
        this.showTask(questId, acceptOnly);
        this.pauseScript();
    }



    public void addMessage(String message) {
        // Queued for the bottom toast; messages show one at a time in arrival order.
        this.messages.addElement(message);
    }



    public void clearMessages() {
        this.messageVisible = false;
        this.messageScroll = 0;
        this.messages.removeAllElements();
    }



    public void updateMessages() {
        String message;
        if (messageVisible) {
            messageScroll++;
            message = (String) messages.firstElement();
            // The message leaves once it has scrolled the screen width plus its own width at 4 px
            // per frame: a 100-px message takes 86 frames (344 > 340).
            if (messageScroll * 4
                    > 240 + GameEngine.font.stringWidth(message)) {
                messageVisible = false;
                messages.removeElementAt(0);
            }
        } else if (!messages.isEmpty()) {
            messageVisible = true;
            messageScroll = 0;
        }
    }



    /**
     * Waits countdownFrames frames, then returns to the world and resumes the script.
     */
    public void advanceCountdown() {
        this.elapsedFrames++;
        updateSprites();
        if (elapsedFrames > countdownFrames) {
            // Keys pressed during the wait are dropped so they do not act on the world.
            GameEngine.resetKeys();
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }



    public void checkTriggers() {
        // Flying sets player.locked, so no encounters or chases start while flying.
        if (this.player.locked) {
            return;
        }
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (!sprite.removed
                    && sprite.type == 3) {
                Monster monster = (Monster) sprite;
                if (!monster.inactive
                        && monster.aiState == 0) {
                    // Touching an active type-3 monster in AI state 0 removes it and starts a
                    // random battle. Near it, the monster targets the player; out of range, the
                    // target is cleared.
                    if (player.collidesWith(monster)) {
                        monster.removed = true;
                        startEncounter();
                    } else {
                        if (player.isNear(monster)) {
                            monster.setTarget(this.player);
                        } else {
                            monster.setTarget(null);
                        }
                    }
                }
            }
        }
    }



    public void checkEvents() {
        if (!eventPending) {
            return;
        }
        if (this.player.locked) {
            return;
        }
        Monster monster;
        for (int i = 0; i < drawables.size(); i++) {
            Sprite sprite = (Sprite) drawables.elementAt(i);
            if (!sprite.removed
                    && sprite.type == 4) {
                monster = (Monster) sprite;
                if (!monster.isTriggeredBy(this.player)) {
                    continue;
                }
                // The event is one-shot: the flag and the sprite's trigger are both cleared before
                // the callback script is queued.
                eventPending = false;
                monster.triggerArmed = false;
                setScriptPath(eventCallback);
                return;
            }
        }
    }



    public void updateBattle() {
        battleController.updateBattle();
        if (battleController.finished) {
            // A win, or any result when defeat is ignored, returns to the world. A loss stops the
            // script and goes back to the title with the game state cleared.
            if (!battleController.ignoreDefeat && battleController.resultFlag != BattleScreen.resultWin) {
                if (battleController.resultFlag == BattleScreen.resultLose) {
                    stepScript();
                    try {
                        if (ScriptRunner.getVar("st") > 4) {
                            loadGameImages();
                            clearState();
                        } else {
                            loadGameImages();
                            clearState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // resumeSong was saved by startBattle.
                playSong(resumeSong);
                savedState = sceneState;
                sceneState = STATE_WORLD;
                this.resumeScript();
                // The follow-up script is queued after the resume and runs once the runner is next
                // idle.
                if (battleController.followUpScript != null) {
                    this.setScriptPath(battleController.followUpScript);
                }
            }
        }
    }


    /**
     * Called by BattleScreen as it clears the finished battle: the battle music ends with it.
     */
    public void onBattleEnd() {
        stopSong();
    }



    public void showLevelUpTip() {
        // Shows the tip bubble without pausing the script; tipIndex was set by checkLevelUp.
        this.showBubble(levelUpMessages[this.tipIndex], (byte) 0, (byte) 0,
                false);
    }



    public boolean checkLevelUp() {
        boolean leveledUp = false;
        for (int i = 0; i < partyMembers.size(); i++) {
            Player member = (Player) partyMembers.elementAt(i);

            // A tip fires when the level's tens equal milestone. Level 20 with milestone 2 gives
            // tipIndex 1 and the level-20 message, and milestone becomes 3.
            if (member.level / 10 - member.milestone == 0) {
                this.tipIndex = member.milestone - 1;
                member.milestone++;
                leveledUp = true;
            }
        }
        return leveledUp;
    }



    public void updateWorld() {
        // Order: sprites and visibility, encounters, one-shot events, player movement and cell
        // scripts, then the camera eases after the player.
        updateSprites();
        checkTriggers();
        checkEvents();
        updatePlayerMovement();
        updateCamera(this.player, false);
    }



    /**
     * Mode 0 steps toward the target point (moveTargetX, moveTargetY) and clamps so it never overshoots.
     * Mode 1 adds a fixed step for moveFrames frames. Any other mode never finishes.
     */
    public void updateMove() {
        boolean arrived = false;
        if (this.panMode == 0) {
            if (this.curX < this.moveTargetX) {
                this.curX += this.stepX;
                if (this.curX > this.moveTargetX) {
                    this.curX = this.moveTargetX;
                }
            } else if (this.curX > this.moveTargetX) {
                this.curX -= this.stepX;
                if (this.curX < this.moveTargetX) {
                    this.curX = this.moveTargetX;
                }
            }
            if (this.curY < this.moveTargetY) {
                this.curY += this.stepY;
                if (this.curY > this.moveTargetY) {
                    this.curY = this.moveTargetY;
                }
            } else if (this.curY > this.moveTargetY) {
                this.curY -= this.stepY;
                if (this.curY < this.moveTargetY) {
                    this.curY = this.moveTargetY;
                }
            }
            if ((this.curX == this.moveTargetX) && (this.curY == this.moveTargetY)) {
                arrived = true;
            }
        } else if (this.panMode == 1) {
            if (this.moveFrame < this.moveFrames) {
                this.moveFrame += 1;
                this.curX += this.stepX;
                this.curY += this.stepY;
            } else {
                arrived = true;
            }
        }
        // The view centres on curX/curY, clamped to the map.
        centerCamera(this.curX, this.curY);
        gameMap.setCamera(cameraX, cameraY);
        updateSprites();
        // On arrival keys are dropped and the script, paused by the pan command, resumes.
        if (arrived) {
            GameEngine.resetKeys();
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }



    /**
     * drawables is rebuilt from allSprites on every call. Type 3 sprites are left out while
     * battles are disabled.
     */
    public void refreshVisibleSprites() {
        drawables.removeAllElements();
        for (int i = 0; i < allSprites.size(); i++) {
            Sprite sprite = (Sprite) allSprites.elementAt(i);
            if (sprite != null) {
                if (sprite.removed
                        || (sprite.type == 3
                        && !battleEnabled)) {
                    continue;
                }
                // Every live sprite is updated, on screen or not, before the visibility test.
                sprite.update();
                if (sprite.type == 1) {
                    Monster monster = (Monster) sprite;
                    // A type-1 monster in AI state 2 resets its AI once the player is out of
                    // range.
                    if (monster.aiState == 2) {
                        if (!player.isInRange(monster)) {
                            monster.resetAi();
                        }
                    }
                }
                // Once the fade is fully opaque, only sprites whose ids are listed in fadeVisibleIds
                // stay. Otherwise, only sprites inside the 240x320 view at the camera stay.
                if (this.fadeOut
                        && this.fadeAlpha >= 255) {
                    if (this.fadeVisibleIds != null) {
                        for (int j = 0; j < this.fadeVisibleIds.length; j++) {
                            if (sprite.id == this.fadeVisibleIds[j]) {
                                drawables.addElement(sprite);
                                break;
                            }
                        }
                    }
                } else {
                    if (sprite.isVisible(cameraX, cameraY, 240, 320)) {
                        drawables.addElement(sprite);
                    }
                }
            }
        }
    }



    public void updateSprites() {
        refreshVisibleSprites();
        // A selected target keeps the camera easing toward it every frame, in every state that
        // updates sprites.
        if (cursorTarget != null) {
            updateCamera(cursorTarget, false);
        }
    }



    public void exitGame() {
        // run sees started false at its next loop check and calls DoMidlet.instance.shutdown.
        stopSong();
        DoMidlet.instance.started = false;
    }



    public void adjustVolume() {
        int oldVolume = this.volume;
        // Left lowers the volume by 20 and wraps from 0 to 100; right raises it by 20 and wraps
        // from 100 to 0. From 60, left gives 40.
        if (isKeyLeft()) {
            if (this.volume == VOLUME_SILENT) {
                this.volume = VOLUME_LOUD;
            } else {
                this.volume -= 20;
                if (this.volume < VOLUME_SILENT) {
                    this.volume = VOLUME_SILENT;
                }
            }
        } else if (isKeyRight()) {
            if (this.volume == VOLUME_LOUD) {
                this.volume = VOLUME_SILENT;
            } else {
                this.volume += 20;
                if (this.volume > VOLUME_LOUD) {
                    this.volume = VOLUME_LOUD;
                }
            }
        }
        // Muting stops the player; any other change restarts the current song at the new volume.
        if (oldVolume != this.volume) {
            if (this.volume == VOLUME_SILENT) {
                stopSong();
            } else {
                restartSong();
            }
        }
    }



    /**
     * Draws a highlight behind the selected row, offset by getSelectedRow() line heights, then the
     * menu, then its scrollbar.
     */
    public void drawMenuBox(Graphics g, Menu menu, int x, int y,
                          byte align) {
        // A menu with no items draws nothing, which also keeps the scrollbar from dividing by
        // zero.
        if (menu.getItemCount() <= 0) {
            return;
        }

        GameEngine.resetClip(g);
        int[] normalStyle = {16777215, 0, 2};
        int[] selectedStyle = {16766322, 0, 2};
        int width = menu.getWidth();
        int height = menu.getHeight();
        g.setColor(7420929);
        int lineHeight = menu.getLineHeight();
        // The highlight follows getSelectedRow, the row on screen, while the scrollbar uses
        // getSelectedIndex.
        int highlightY = y + menu.getSelectedRow() * lineHeight;
        g.drawRect(x - 5, highlightY, width + 9, lineHeight - 1);

        g.fillRect(x - 3, highlightY + 2, width + 6, lineHeight - 4);
        menu.paint(g, x, y, normalStyle, selectedStyle, align);
        drawMenuScrollbar(g, menu, x, y, width, height);
    }



    /**
     * The scrollbar track is the frame height minus 2. The thumb is the track divided by the item
     * count, at least 3 px. With height 62 and 4 items, the track is 60 and the thumb 15.
     * Selecting item 3 puts the thumb at 45, and it is clamped so it ends inside the track.
     * drawMenuBox has already ensured the count is above zero.
     */
    private void drawMenuScrollbar(Graphics g, Menu menu,
                               int x, int y, int width, int height) {
        GameEngine.resetClip(g);
        // The bar sits 7 px right of the menu and is 6 px wide.
        int barX = x + width + 7;
        int barWidth = 6;
        Draw.drawRectFrame(g, barX, y, barWidth, height, 7420929, -1, true);
        int thumbWidth = 4;
        int trackHeight = height - 2;
        int thumbHeight = trackHeight / menu.getItemCount();
        if (thumbHeight < 3) {
            thumbHeight = 3;
        }
        int thumbInset = 1;
        int thumbY = menu.getSelectedIndex() * trackHeight
                / menu.getItemCount();
        if (thumbY + thumbHeight > trackHeight) {
            thumbY = trackHeight - thumbHeight;
        }
        Draw.drawRectFrame(g, barX + thumbInset, y + thumbY + 1, thumbWidth, thumbHeight,
                16766322, -1, true);
    }



    public void drawVolumeBar(Graphics g, int margin,
                              int y) {
        GameEngine.resetClip(g);
        // The panel is inset by margin on both sides of the 240 px width.
        int panelWidth = 240 - (margin << 1);
        int panelHeight = GameEngine.font.getHeight() + 20;
        drawFramedPanel(g, margin, y, panelWidth, panelHeight,
                true);
        GameEngine.resetClip(g);
        int numberWidth =
                GameEngine.font.stringWidth("100");
        // The label, a 50-px gap and a number field as wide as "100" are centred together, with 10
        // px more kept for the arrows; the value is centred inside that field.
        int labelX = margin + (panelWidth - (GameEngine.font.stringWidth(musicLabel) + numberWidth
                + 60)) / 2;
        int textY = y + (panelHeight - GameEngine.font.getHeight()) / 2;
        GameEngine.font.drawText(g, musicLabel, labelX, textY,
                16777215, 0,
                (byte) 2);
        GameEngine.font.drawGradientString(g, musicLabel, labelX, textY,
                gradientColors, (byte) 0);
        int numberX = labelX + GameEngine.font.stringWidth(musicLabel)
                + 50;
        GameEngine.font.drawText(g, String.valueOf(volume),
                numberX + (numberWidth - GameEngine.font.stringWidth(String.valueOf(volume))) / 2, textY,
                16777215, 0,
                (byte) 2);
        // The arrows sit 11 px left of the number field and 2 px right of it.
        int arrowY = textY + (GameEngine.font.getHeight() - 12) / 2
                + 2;
        Draw.drawImage(g, arrowImage, numberX - 11, arrowY, 5);
        Draw.drawImage(g, arrowImage, numberX + numberWidth + 2, arrowY, 6);
    }



    public Player findPartyMember(int id) {
        // Searches the active party only; benched members are not found.
        for (int i = 0; i < partyMembers.size(); i++) {
            Player member = (Player) partyMembers.elementAt(i);
            if (member.roleId == id) {
                return member;
            }
        }
        return null;
    }



    public int getMemberLevel(int id) {
        // Returns the level of the active member with this role id, or -1 when there is none.
        // Script command 91 stores the result in lastvalue.
        for (int i = 0; i < partyMembers.size(); i++) {
            Player member = (Player) partyMembers.elementAt(i);
            if (member.roleId == id) {
                return member.level;
            }
        }
        return -1;
    }



    public void updateInputLock() {
        // While inputLocked is set, all input is discarded.
        if (inputLocked) {
            GameEngine.resetKeys();
            return;
        }
        // In the world, any key input GameEngine still reports after tick cancels the auto
        // sidestep (moveMode 1), and all keys are cleared.
        if (GameEngine.hasKeyInput()
                && sceneState == STATE_WORLD) {
            if (this.player.moveMode == 1) {
                this.player.setMoveMode((byte) 0);
            }
            GameEngine.resetKeys();
        }
    }



    public void showMenu() {
        // Builds the shop popup from itemNames and opens state 30; the list is the same at every
        // difficulty.
        int length = itemNames.length;
        String[] names = null;
        if (difficulty == 2) {
            names = itemNames;
        } else {
            length = itemNames.length;
            names = new String[itemNames.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = itemNames[i];
            }
        }

        currentMenu = new Menu(names, 130, GameEngine.font.getHeight() + 2, length, GameEngine.font);
        sceneState = STATE_MENU;
    }




	public void paintMenuPopup(Graphics g) {
		renderFrame(g);
		GameEngine.resetClip(g);
		int width = this.currentMenu.getWidth();
		int height = this.currentMenu.getHeight();
		// The popup frame pads the menu by 20 px on each side and 10 px above and below, centred
		// on the 240x320 screen.
		drawFramedPanel(g, (240 - width >> 1) - 20, (320 - height >> 1) - 10, width + 40,
				height + 20, true);
		drawMenuBox(g, this.currentMenu, (240 - this.currentMenu.getWidth())
				/ 2, (320 - this.currentMenu.getHeight()) / 2, (byte) 0);
	}



	void clearImages() {
		this.images = null;
		this.overlayImage1 = null;
		this.frameImage = null;
		this.backgroundImage = null;
	}



	void loadImages() {
		// Logo images for state 0, loaded when the sound prompt is answered.
		this.lastLogoImage = Draw.loadImage("/logo/last.png");
		this.logo13Image = Draw.loadImage("/logo/logo13.png");
		this.backgroundImage = Draw.loadImage("/logo/bg.png");
		this.images = new Image[6];
		for (int i = 0; i < 6; i++)
			this.images[i] = Draw.loadImage("/logo/logo" + i + ".png");
		this.overlayImage1 = Draw.loadImage("/logo/logo6.png");
		this.frameImage = Draw.loadImage("/logo/logo7.png");
	}



	public void drawLogoBackground(Graphics g, int width,
			int height) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The 176x208 background is centred, and every slot image is placed relative to its
		// top-left.
		g.drawImage(this.backgroundImage, width - 176 >> 1,
				height - 208 >> 1, 0);
		// Each logoFrames row holds three (image, y offset) pairs, one per slot; image -1 leaves
		// the slot empty.
		for (int slot = 0; slot < 3; slot++)
			if (logoFrames[frameIndex][slot * 2] != -1) {
				int x = this.logoSlotX[slot];
				// Images 3 and 4 are drawn at the first and third slot's x, whichever slot they
				// are in.
				if (logoFrames[frameIndex][slot * 2] == 3)
					x = this.logoSlotX[0];
				else if (logoFrames[frameIndex][slot * 2] == 4)
					x = this.logoSlotX[2];
				// Image 5 works as a switch: its offset picks overlayImage1 for 18, images[5] for
				// 15, frameImage for -2, and nothing for 0.
				if (logoFrames[frameIndex][slot * 2] == 5) {
					int[] offsets = { 0, -1, -1 };
					if (logoFrames[frameIndex][slot * 2 + 1] == this.dirDeltas[0])
						g.drawImage(this.overlayImage1, (width - 176 >> 1)
								+ x + offsets[slot], (height - 208 >> 1) + 73, 17);
					else if (logoFrames[frameIndex][slot * 2 + 1] == this.dirDeltas[1])
						g.drawImage(
								this.images[logoFrames[frameIndex][slot * 2]],
								(width - 176 >> 1) + x, (height - 208 >> 1) + 100, 3);
					else if (logoFrames[frameIndex][slot * 2 + 1] == this.dirDeltas[2])
						g.drawImage(this.frameImage, (width - 176 >> 1)
								+ x + offsets[slot], (height - 208 >> 1) + 72, 17);
				} else {
					// Other images are centred (anchor 3, HCENTER|VCENTER) 100 px plus the offset
					// below the background top.
					g.drawImage(this.images[logoFrames[frameIndex][slot * 2]],
							(width - 176 >> 1) + x, (height - 208 >> 1)
							+ logoFrames[frameIndex][slot * 2 + 1] + 100, 3);
				}
			}
	}



	public void tick() {
		// With input locked only GameEngine.updateHidden runs, and no state sees keys.
		if (inputLocked) {
			GameEngine.updateHidden();
			return;
		}
		if (!GameEngine.isReady())
			return;
		// A pending script's back key is handled first, so the states below do not also see it.
		commitPendingMessage();
		switch (sceneState) {
			case 1: {
				boolean needReload = false;
				// Keys are ignored until the sound bar appears. Either answer loads the logo
				// images, saves the settings with the chosen volume and starts state 0.
				if (soundBarShown) {
					if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
						needReload = true;
						// Key 9 sets volume to 60 only when it is 0 and leaves any other
						// value as it is. Key 10 always resets it to 0.
						if (volume == VOLUME_SILENT) volume = 60;
					} else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
						needReload = true;
						volume = VOLUME_SILENT;
					}
					if (needReload) {
						loadImages();
						saveRecord();
						sceneState = 0;
					}
				}
				break;
			}
			case 2:
				// Up and down wrap around menuItems and start the pressed-plate animation.
				if (isKeyUp()) {
					selectedIndex--;
					if (selectedIndex < 0)
						selectedIndex = menuItems.length - 1;
					selectionChanged = true;
					menuIndex = 0;
				} else if (isKeyDown()) {
					selectedIndex++;
					if (selectedIndex >= menuItems.length)
						selectedIndex = 0;
					selectionChanged = true;
					menuIndex = 0;
				}
				// Confirm is fire, the 5 key or the confirm soft key.
				if (isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
					switch (selectedIndex) {
						case 0:
							startGame(-1);
							break;
						case 1:
							// Load menu labels: used slots show name and save time, unused ones
							// emptyText.
							String[] labels = new String[3];
							for (int i = 0; i < 3; i++)
								if (this.slotUsable[i])
									labels[i] = this.slotNames[i] + " (" + this.slotTimes[i] + ")";
								else
									labels[i] = emptyText;
							int rowHeight = GameEngine.font.getHeight() + 5;
							this.activeMenu = new Menu(labels, 190, rowHeight, 3,
									GameEngine.font);
							sceneState = 14;
							break;
						case 2:
							// Title entry 2 opens a link through DoMidlet.openUrl and then exits.
							DoMidlet.openUrl("http://portal.example/go/more");
							exitGame();
							break;
						case 3:
							// Entry 3 is the volume screen, entry 4 the help text (state 16),
							// entry 5 the about text (state 17) and entry 6 the quit prompt.
							sceneState = 15;
							break;
						case 4:
							this.editDialog = new BattlePanel(
									"《游戏介绍》\n一对前世侠侣，为世间除恶扬善，消灭血魔，不想被同门出卖双双毙命，受高人所救再次转世重生，却双双失意，经过事事纠葛，今生相遇，一起探春城，闯天都，斗法王，在今世的感情中两人最终又走到一起，肩负前世未完的使命，除恶扬善，成就一段可歌可泣的感人故事。\n《游戏说明》\n本游戏采用传统RPG战斗形式，通过主角一步步的探索，最终与心爱的人结合，消灭魔王，拯救世界。\n《游戏帮助》\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单，确定：左软键\n返回，进入随身商店：右软键\n召唤神马：1键\n查看任务：7键\n关闭特殊提示：0键",
									220, GameEngine.font, null, (byte) 1);
							this.editDialog.setView(280, GameEngine.font.getHeight(), 2);
							sceneState = STATE_DIALOG;
							break;
						case 5:
							this.editDialog = new BattlePanel(
									"《游戏关于》\n\n游戏名称：梦幻奇缘\n游戏版本：V1.0.0\n\n内容提供商：\nSample Works\n示例软件公司\n示例发行商代理发行\n客服电话：4000000000\n客服邮箱：support@publisher.example",
									220, GameEngine.font, null, (byte) 1);
							this.editDialog.setView(280, GameEngine.font.getHeight(), 2);
							sceneState = 17;
							break;
						case 6:
							sceneState = 19;
							this.dialogResult = 99;
							break;
						default:
							break;
					}
				}
				break;
			case STATE_WORLD:
				// The confirm soft key opens the game menu and records the world as the return
				// state; the back soft key opens the shop popup when buyRequired is set.
				if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
					gameMenu.show();
					// menuReturnState records the state to go back to after state 8.
					menuReturnState = sceneState;
					sceneState = 8;
				} else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true) && buyRequired)
					showMenu();
				if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
				}
				// Movement and interaction run on every world frame, including one on which a menu
				// was just opened.
				handlePlayerInput();
				break;
			case 7:
				advanceText();
				break;
			case 8:
				gameMenu.update();
				break;
			case STATE_TEXT_BOX:
				dismissDialog();
				break;
			case STATE_INTRO:
				endIntro();
				break;
			case 12:
				handleTaskConfirm();
				break;
			case STATE_CHOICE:
				handleChoiceMenu();
				break;
			case 14:
				// Back returns to the title; confirm starts the selected slot only if it holds a
				// save.
				if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
					this.activeMenu = null;
					sceneState = 2;
				}
				if (this.activeMenu != null) {
					this.activeMenu.update();
					if ((isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true))
							&& this.slotUsable[this.activeMenu.getSelectedIndex()])
						startGame(this.activeMenu.getSelectedIndex());
				}
				break;
			case 15:
				// Keys other than back and confirm go to adjustVolume. Back or confirm saves the
				// settings and returns to the title.
				if (!GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true) && !isKeyConfirm()) {
					adjustVolume();
					break;
				}
				saveRecord();
				sceneState = 2;
				break;
			case STATE_DIALOG:
			case 17:
				if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
					this.editDialog = null;
					sceneState = 2;
				}
				break;
			case 19:
				// In the quit prompt, back sets dialogResult to 0, which turns this state into the
				// channel screen. Confirm returns to the title for 99, or to the world with menu
				// page 5 for 98.
				if ((this.dialogResult == 99) || (this.dialogResult == 98)) {
					if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
						this.dialogResult = 0;
					} else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
						if (this.dialogResult == 99)
							loadGameImages();
						if (this.dialogResult == 98) {
							sceneState = STATE_WORLD;
							openMenuPage((byte) 5);
						}
					}
				} else {
					// On the channel screen, back exits, and confirm opens the channel link and
					// then exits.
					if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true))
						exitGame();
					else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
						DoMidlet.openUrl("http://portal.example/go/more");
						exitGame();
					}
				}
				break;
			case STATE_BATTLE:
				this.battleController.paintUpdate();
				break;
			case 22:
				updateBetPhase();
				break;
			case STATE_MENU:
				// Back returns to the world. Confirm on row 0 opens menu page 15 (state 8) and
				// records the current state to return to.
				if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true))
					sceneState = STATE_WORLD;
				if (this.currentMenu != null)
					this.currentMenu.update();
				if ((isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true))
						&& (this.currentMenu.getSelectedIndex() == 0)) {
					gameMenu.showPage(15, true);
					menuReturnState = sceneState;
					sceneState = 8;
				}
				break;
			case STATE_CHOICE2: {
				// Choice without cancel: confirm stores the selected row in lastchoice and returns
				// to the world.
				if (this.choiceList != null)
					this.choiceList.update();
				if (!isKeyConfirm() && !GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true))
					break;
				int choice = this.choiceList.getSelectedIndex();
				ScriptRunner.setVar("lastchoice", choice);
				this.choiceDialog = null;
				this.choiceList = null;
				sceneState = STATE_WORLD;
				resumeScript();
				break;
			}
			case 33:
				handleChannelConfirm();
				break;
			case 37:
				// Confirm closes the item panel, drops its animation and returns to the state
				// saved by showItemPanel.
				if (!isKeyConfirm() && !GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true))
					break;
				currentScene = null;
				this.menuX = 0;
				this.animLimit = 0;
				this.animIndex = 0;
				this.battlePanel = null;
				// savedState is taken before sceneState is restored to panelReturnState, and the
				// script resumes only after that.
				this.savedState = sceneState;
				sceneState = this.panelReturnState;
				resumeScript();
				break;
			default:
				break;
		}
	}



	public void handleChoiceMenu() {
		if (this.choiceList != null)
			this.choiceList.update();
		boolean done = false;
		if (isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
			// The script reads the choice from "lastchoice". The index is the row that was
			// selected, and -1 means cancelled. Cancelling is allowed only when choiceCancelable is
			// set.
			ScriptRunner.setVar("lastchoice", this.choiceList.getSelectedIndex());
			done = true;
		} else if ((this.choiceCancelable) && (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true))) {
			ScriptRunner.setVar("lastchoice", -1);
			done = true;
		}
		if (done) {
			this.choiceDialog = null;
			this.choiceList = null;
			this.savedState = sceneState;
			sceneState = STATE_WORLD;
			// This runs last, after sceneState is 5, so any state change made while resuming is
			// kept.
			resumeScript();
		}
	}



	public void handleTaskConfirm() {
		// The menu updates first, so confirm acts on the current row.
		if (this.confirmMenu != null)
			this.confirmMenu.update();
		if (isKeyConfirm() || GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
			// Row 0 accepts; any other row closes without adding the quest.
			if (this.confirmMenu.getSelectedIndex() == 0)
				acceptTask(this.currentTask);
			this.confirmDialog = null;
			this.confirmMenu = null;
			this.currentTask = null;
			this.savedState = sceneState;
			sceneState = STATE_WORLD;
			resumeScript();
		}
	}



	public Monster findSelectableUnit() {
		// Returns the first active type-1 sprite the player faces, in drawables' current depth
		// order.
		for (int i = 0; i < drawables.size(); i++) {
			Sprite sprite = (Sprite) drawables.elementAt(i);
			if (sprite.type == 1) {
				Monster monster = (Monster) sprite;
				if ((!monster.inactive) && (this.player.isFacing(monster)))
					return monster;
			}
		}
		return null;
	}



	public void handlePlayerInput() {
		// Only a player in state 0 takes input. Key 1 lands or takes off. Key 7 shows the finish
		// text of the first quest unless # is pressed, and that # check consumes the # press.
		if (this.player.state != 0)
			return;
		boolean moved = false;
		// Directions map to facings 0 up, 1 down, 2 left, 3 right; walking starts only when the
		// player is neither flying nor frozen.
		if (isKeyUp()) {
			this.player.setFacing((byte) 0);
			moved = true;
		} else if (isKeyDown()) {
			this.player.setFacing((byte) 1);
			moved = true;
		} else if (isKeyLeft()) {
			this.player.setFacing((byte) 2);
			moved = true;
		} else if (isKeyRight()) {
			moved = true;
			this.player.setFacing((byte) 3);
		}
		if (moved) {
			this.player.setAction((byte) 1);
			if ((!this.player.flying) && (!this.player.frozen))
				this.player.setWalking(true);
		}
		// Confirm talks to the facing NPC in state 0 or 2: both turn to each other and the NPC's
		// script is queued. An NPC with no script only gets the player's turn.
		if (isKeyConfirm()) {
			if (this.player.moveMode == 0) {
				Monster target = findSelectableUnit();
				if ((target != null)
						&& ((target.state == 0) || (target.state == 2))) {
					this.player.turnToward(target);
					if (target.script != null) {
						target.turnToward(this.player);
						setScriptPath(target.script);
					}
				}
			}
		} else if (GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 1, true)) {
			// Landing needs clear ground under the whole player; on the ground at difficulty 0 the
			// key does nothing.
			if (this.player.flying) {
				// 只有玩家覆盖的所有格子都可通行时才能降落
				boolean canLand = true;
				// The check covers every tile under the player's box, edges included: x 30, width
				// 32 and tile width 16 give columns 1 to 3.
				int px = this.player.x;
				int py = this.player.y;
				int startCol = px / gameMap.tileWidth;
				int startRow = py / gameMap.tileHeight;
				int endCol = (px + this.player.width) / gameMap.tileWidth;
				int endRow = (py + this.player.height) / gameMap.tileHeight;
				for (int col = startCol; col <= endCol; col++) {
					for (int row = startRow; row <= endRow; row++) {
						if (!gameMap.isWalkable(col, row)) {
							canLand = false;
							break;
						}
					}
				}
				if (canLand)
					setFlyMode(false);
				else
					addMessage("此处不能降落");
			} else if (difficulty != 0)
				if (difficulty == 1) {
					// Difficulties 1 and 2 both take off where flyAllowed and otherwise show a
					// toast.
					if (!this.flyAllowed)
						addMessage("当前场景不可以飞行");
					else
						setFlyMode(true);
				} else if (difficulty == 2) {
					if (!this.flyAllowed)
						addMessage("当前场景不可以飞行");
					else
						setFlyMode(true);
				}
		} else if ((!GameEngine.isKeyPressed(GameEngine.KEY_POUND, true))
				&& (GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 7, true)) && !activeQuests.isEmpty())
			showDialog(((ActorSlot) activeQuests.elementAt(0)).quest.finishText, (byte) 0);
	}



	// 根据前方两侧可通行格子的权重，算出绕开障碍的方向，无法绕开时返回 -1
	public static byte computeDirection(Monster unit) {
		// Works on the tile under the unit's centre; cells off the map or not walkable add
		// nothing.
		int col = (unit.x + unit.width / 2) / gameMap.tileWidth;
		int row = (unit.y + unit.height / 2) / gameMap.tileHeight;
		int negWeight = 0;
		int posWeight = 0;
		for (int i = 0; i < 8; i++) {
			int nx = col + dirOffsetX[unit.direction][i];
			int ny = row + dirOffsetY[unit.direction][i];
			if ((nx < 0) || (ny < 0) || (nx >= gameMap.columns)
					|| (ny >= gameMap.rows) || (!gameMap.isWalkable(nx, ny)))
				continue;
			// Entries 0 to 3 add to the left or upper side and entries 4 to 7 to the right or
			// lower side, weighted 8, 4, 2, 1.
			if (i < 4)
				negWeight += directionBits[i];
			else
				posWeight += directionBits[i - 4];
		}
		// Each side sums to at most 15. Reaching 11 needs the weight-8 cell beside the unit plus
		// either the diagonal (8 + 4) or both outer cells (8 + 2 + 1); if neither side qualifies,
		// -1.
		if ((negWeight < 11) && (posWeight < 11))
			return -1;
		// Facing up or down, the unit sidesteps left on a tie or when the left side weighs more,
		// else right. Facing left or right, it goes up on a tie, else down.
		if ((unit.direction == 0) || (unit.direction == 1)) {
			if (negWeight >= posWeight)
				return 2;
			return 3;
		}
		if ((unit.direction == 2) || (unit.direction == 3)) {
			if (negWeight >= posWeight)
				return 0;
			return 1;
		}
		return -1;
	}



	/**
	 * The step goes only along the sidestep axis. Nothing moves when no side qualifies or when
	 * canMoveBy refuses the step.
	 */
	public static void moveUnit(Monster unit, int step) {
		byte dir = computeDirection(unit);
		if (dir < 0)
			return;
		int dx = 0;
		int dy = 0;
		switch (dir) {
			case 0:
				dy = -step;
				break;
			case 1:
				dy = step;
				break;
			case 2:
				dx = -step;
				break;
			case 3:
				dx = step;
		}
		// canMoveBy checks map bounds, tiles and, for team 0, solid sprites.
		if (canMoveBy(unit, dx, dy))
			unit.moveBy(dx, dy);
	}



	public void updatePlayerMovement() {
		if (this.player.state != 0)
			return;
		// In moveMode 1 the player sidesteps 4 px per tick while its next step is blocked. Once
		// canMove allows that step, the auto-walk ends.
		if ((this.player.moveMode == 1) && (this.autoMove))
			if (canMove(this.player))
				this.player.stopMoving();
			else
				moveUnit(this.player, 4);
		if (sceneState == STATE_WORLD) {
			// The player's centre picks the cell: x 100, width 32 and tile width 16 give column 7.
			int col = (this.player.x + (this.player.width >> 1))
					/ gameMap.tileWidth;
			int row = (this.player.y + (this.player.height >> 1))
					/ gameMap.tileHeight;
			// Only entering a new cell runs its script, so standing on a scripted cell does not
			// repeat it.
			if ((col != this.lastTileX) || (row != this.lastTileY)) {
				this.lastTileX = col;
				this.lastTileY = row;
				String text = getCellText(col, row);
				if (text != null) {
					this.player.setPose((byte) 0, true);
					setScriptPath(text);
				}
			}
		}
	}



	public void selectTarget(int id, boolean focus, boolean instant) {
		// Id 0 selects the player. With focus, the camera jumps or eases now, and the stored
		// target keeps the camera following afterwards.
		Monster monster = findNpcById(id);
		if (focus)
			updateCamera(monster, instant);
		this.cursorTarget = monster;
	}




    // Moves the camera towards the monster's centre, or jumps there when immediate.
    private void updateCamera(Monster monster, boolean immediate) {
        if (gameMap == null) {
            return;
        }
        // The target puts the monster's centre mid-view, clamped to the map, and a map narrower
        // than 240 or shorter than 320 stays at 0. With map width 480 and centre x 400 the target
        // is 280, clamped to 240.
        int cx = monster.x + (monster.width >> 1);
        int cy = monster.y + (monster.height >> 1);
        int targetX;
        if (gameMap.width <= 240) {
            targetX = 0;
        } else {
            targetX = cx - 120;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > gameMap.width - 240) {
                targetX = gameMap.width - 240;
            }
        }
        int targetY;
        if (gameMap.height <= 320) {
            targetY = 0;
        } else {
            targetY = cy - 160;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > gameMap.height - 320) {
                targetY = gameMap.height - 320;
            }
        }
        if (immediate) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Eases by 2 px per frame on each axis unless the monster sets camSpeedX/Y, and never
            // overshoots.
            int speedX = 2;
            if (monster.camSpeedX != 0) {
                speedX = Math.abs(monster.camSpeedX);
            }
            if (cameraX < targetX) {
                cameraX += speedX;
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            } else if (cameraX > targetX) {
                cameraX -= speedX;
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            }
            int speedY = 2;
            if (monster.camSpeedY != 0) {
                speedY = Math.abs(monster.camSpeedY);
            }
            if (cameraY < targetY) {
                cameraY += speedY;
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                cameraY -= speedY;
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            }
        }
        // The pan point follows the view centre, so a later pan starts from here.
        curX = cameraX + 120;
        curY = cameraY + 160;

        gameMap.setCamera(cameraX, cameraY);
    }



    public void centerCamera(int cx, int cy) {
        // Same clamping as updateCamera but immediate, and it does not call gameMap.setCamera;
        // callers do.
        if (gameMap.width <= 240) {
            cameraX = 0;
        } else {
            cameraX = cx - 120;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > gameMap.width - 240) {
                cameraX = gameMap.width - 240;
            }
        }
        if (gameMap.height <= 320) {
            cameraY = 0;
        } else {
            cameraY = cy - 160;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > gameMap.height - 320) {
                cameraY = gameMap.height - 320;
            }
        }
    }



    public static boolean canMove(Monster monster) {
        // Tests the monster's own pending step moveDx, moveDy.
        return canMoveBy(monster, monster.moveDx, monster.moveDy);
    }



    public static boolean canMoveBy(Monster monster, int dx, int dy) {
        // A zero step, or no map, is never allowed.
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (gameMap == null) {
            return false;
        }
        int nx = monster.x + dx;
        int ny = monster.y + dy;
        // The box must stay strictly inside the map: an x or y of 0, or a right or bottom edge on
        // the map edge, is refused.
        if (nx <= 0 || ny <= 0 || nx + monster.width >= gameMap.width || ny + monster.height >= gameMap.height) {
            return false;
        }
        // A non-collidable unit is limited by the map edge only.
        if (!monster.collidable) {
            return true;
        }

        // Every tile touched by the moved box must be walkable, edges included.
        int tileX0 = nx / gameMap.tileWidth;
        int tileY0 = ny / gameMap.tileHeight;
        int tileX1 = (nx + monster.width) / gameMap.tileWidth;
        int tileY1 = (ny + monster.height) / gameMap.tileHeight;
        for (int tx = tileX0; tx <= tileX1; ++tx) {
            for (int ty = tileY0; ty <= tileY1; ++ty) {
                if (!gameMap.isWalkable(tx, ty)) {
                    return false;
                }
            }
        }

        // Team 0 units are also blocked by visible, solid sprites with a non-zero collisionMode.
        if (monster.team == 0) {
            for (int i = 0; i < drawables.size(); ++i) {
                Sprite drawable = (Sprite) drawables.elementAt(i);
                if (!drawable.hidden && drawable.solid && drawable.collisionMode != 0) {
                    if (Draw.rectsOverlap(nx, ny, monster.width, monster.height,
                            drawable.x, drawable.y, drawable.width, drawable.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }



    public void paintTitleMenu(Graphics g) {
        GameEngine.resetClip(g);
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0, 0);
        }
        // Nothing but the cover is drawn until loadGameImages has loaded the plates.
        if (menuPlateImages == null) {
            return;
        }
        // While selectionChanged is set, the pressed frame is shown. It clears once menuIndex
        // exceeds 2.
        if (selectionChanged) {
            ++menuIndex;
            if (menuIndex > 2) {
                selectionChanged = false;
            }

            int plateX = 240 - menuPlateImages[1].getWidth();
            int plateY = 257;
            Draw.drawImage(g, menuPlateImages[1], plateX, plateY, 0);

            // bigLabelImage and smallLabelImage are vertical strips with one frame per menu item.
            // Frame height is image height / menuItems.length.
            Draw.drawImageFrame(g, bigLabelImage, selectedIndex, bigLabelImage.getWidth(),
                    bigLabelImage.getHeight() / menuItems.length, 0, plateX + 20, plateY + 10);
        } else {
            int plateX = 240 - menuPlateImages[2].getWidth();
            int plateY = 245;
            Draw.drawImage(g, menuPlateImages[2], plateX, plateY, 0);

            // The smallLabelImage frame is one ahead of the selection and wraps, so the last item
            // shows frame 0.
            Draw.drawImageFrame(g, smallLabelImage, (selectedIndex + 1) % menuItems.length,
                    smallLabelImage.getWidth(), smallLabelImage.getHeight() / menuItems.length, 0, plateX + 20, plateY + 12);

            int lowerPlateX = 240 - menuPlateImages[0].getWidth();
            int lowerPlateY = 270;
            Draw.drawImage(g, menuPlateImages[0], lowerPlateX, lowerPlateY, 0);

            int iconX = lowerPlateX + 30;
            // The idle label bobs, taking the next entry of Draw.bobOffsets every second frame
            // tick.
            int iconY = lowerPlateY + 15 + Draw.bobOffsets[(Draw.frameTick >> 1) % Draw.bobOffsets.length];
            Draw.drawImageFrame(g, bigLabelImage, selectedIndex, bigLabelImage.getWidth(),
                    bigLabelImage.getHeight() / menuItems.length, 0, iconX, iconY);
        }
        drawParticles(g);
    }



    public void handleChannelConfirm() {
        // State 33: confirm opens the channel link and exits; back returns to the title.
        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_CONFIRM, true)) {
            DoMidlet.openUrl("http://portal.example/channel");
            exitGame();
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
            loadGameImages();
        }
    }



    public void paintExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String msg1 = "你确定要访问游戏频道";
        String msg2 = "并退出游戏吗？";
        g.drawImage(lastLogoImage, 240 - lastLogoImage.getWidth() >> 1,
                320 - lastLogoImage.getHeight() >> 1, 0);
        GameEngine.font.drawText(g, msg1, 240
                - GameEngine.font.stringWidth(msg1) >> 1,
                160 - GameEngine.font.getHeight(), 16777215);
        GameEngine.font.drawText(g, msg2, 240
                - GameEngine.font.stringWidth(msg2) >> 1,
                162, 16777215);
        g.drawImage(logo13Image, 120, 320
                - logo13Image.getHeight()
                - GameEngine.font.getHeight() - 10, 17);
        // Labels follow the soft keys: with swapped keys, confirm sits on the left.
        if (GameEngine.isSwappedKeys()) {
            g.drawString("确认", 240
                    - logo13Image.getWidth() >> 1,
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
            g.drawString("返回", 240
                    - (240
                    - logo13Image.getWidth() >> 1)
                    - GameEngine.font.stringWidth("返回"),
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
        } else {
            g.drawString("返回", 240
                    - logo13Image.getWidth() >> 1,
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
            g.drawString("确认", 240
                    - (240
                    - logo13Image.getWidth() >> 1)
                    - GameEngine.font.stringWidth("确认"),
                    320 - GameEngine.font.getHeight() - 8,
                    Draw.anchor);
        }
    }



    public void paintWithOverlay(Graphics g) {
        if (titleImage != null) {
            g.drawImage(titleImage, 0, 0, 0);
            Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
        }
        // Cover image dimmed, then a full-screen translucent panel; paintDimmedPanel draws the
        // solid version.
        drawFramedPanel(g, 0, 0, 240, 320, true);
        GameEngine.resetClip(g);
    }



    public void paintDimmedPanel(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);
        GameEngine.resetClip(g);
    }



    public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        // The corner image sets the border insets; w and h must be at least twice its size for the
        // edge lines to have any length.
        int cornerWidth = dzsImage.getWidth();
        int cornerHeight = dzsImage.getHeight();
        // Four horizontal lines at top and bottom and seven vertical lines on each side, each a
        // fixed colour, build the frame.
        g.setColor(10184704);
        g.fillRect(x + cornerWidth, y, w - cornerWidth * 2, 1);
        g.fillRect(x + cornerWidth, y + h - 1, w - cornerWidth * 2, 1);
        g.setColor(16766322);
        g.fillRect(x + cornerWidth, y + 1, w - cornerWidth * 2, 1);
        g.fillRect(x + cornerWidth, y + h - 2, w - cornerWidth * 2, 1);
        g.setColor(7420929);
        g.fillRect(x + cornerWidth, y + 2, w - cornerWidth * 2, 1);
        g.fillRect(x + cornerWidth, y + h - 3, w - cornerWidth * 2, 1);
        g.setColor(3344128);
        g.fillRect(x + cornerWidth, y + 3, w - cornerWidth * 2, 1);
        g.fillRect(x + cornerWidth, y + h - 4, w - cornerWidth * 2, 1);
        g.setColor(10184704);
        g.fillRect(x, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 1, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(15053119);
        g.fillRect(x + 1, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 2, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(7420929);
        g.fillRect(x + 2, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 3, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(16766322);
        g.fillRect(x + 3, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 4, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(7420929);
        g.fillRect(x + 4, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 5, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(10184704);
        g.fillRect(x + 5, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 6, y + cornerHeight, 1, h - cornerHeight * 2);
        g.setColor(3344128);
        g.fillRect(x + 6, y + cornerHeight, 1, h - cornerHeight * 2);
        g.fillRect(x + w - 7, y + cornerHeight, 1, h - cornerHeight * 2);
        // Inside the lines the fill is either translucent or a solid dark colour.
        if (translucent) {
            Draw.fillTranslucent(g, -1306391801, x + 7, y + 4, w - 14, h - 8);
        } else {
            g.setColor(2231047);
            g.fillRect(x + 7, y + 4, w - 14, h - 8);
        }
        // The corner image is drawn four times, with transforms 0, 2, 1 and 3, for the four
        // corners.
        Draw.drawImage(g, dzsImage, x, y, 0);
        Draw.drawImage(g, dzsImage, x + w - dzsImage.getWidth(), y, 2);
        Draw.drawImage(g, dzsImage, x, y + h - dzsImage.getHeight(), 1);
        Draw.drawImage(g, dzsImage, x + w - dzsImage.getWidth(), y + h - dzsImage.getHeight(), 3);
    }



    public void renderToImage(Image image, int color, int alpha) {
        // Without a map nothing is drawn, and the image keeps its old contents.
        if (gameMap == null) {
            return;
        }
        Graphics g = image.getGraphics();
        gameMap.drawBackLayer(g, 0, 0);
        // Only type-2 sprites go into the snapshot.
        paintDrawables(g, (byte) 2);
        gameMap.drawFrontLayer(g, 0, 0);
        // A negative colour skips the tint. loadChapter's 65 percent gives alpha 165 (65 * 255 /
        // 100, truncated).
        if (color >= 0) {
            Draw.fillTranslucent(g, (alpha << 24) | color, 0, 0, image.getWidth(), image.getHeight());
        }
    }



    protected void paint(Graphics g) {
        GameEngine.resetClip(g);
        // Pause screen: the label names the soft key on the side that isSwappedKeys selects.
        if (paused) {
            GameEngine.resetClip(g);
            String msg;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            msg = "游戏暂停";
            GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                    160 - GameEngine.altFont.getHeight(), 16777215);
            if (GameEngine.isSwappedKeys()) {
                msg = "按右软键返回";
                GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                        160, 16777215);
                GameEngine.altFont.drawText(g, "返回",
                        240 - GameEngine.altFont.stringWidth("返回") - 5,
                        320 - GameEngine.altFont.getHeight() - 5, 16777215);
            } else {
                msg = "按左软键返回";
                GameEngine.altFont.drawText(g, msg, (240 - GameEngine.altFont.stringWidth(msg)) / 2,
                        160, 16777215);
                GameEngine.altFont.drawText(g, "返回", 5,
                        320 - GameEngine.altFont.getHeight() - 5, 16777215);
            }
            return;
        }
        drawScene(g);
        g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }



    public void drawScene(Graphics g) {
        int lineStart, i, x, y;
        String msg;
        String msg1;
        String msg2;
        // Each state paints its own screen. After the switch, the text box, the back icon of a
        // pending script and, once the battle has finished, the toast are drawn on top.
        switch (sceneState) {
            case 0: {
                // playSong is called on every logo paint; startSong reuses the player while the
                // path stays the same.
                playSong("sound1");
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                drawLogoBackground(g, 240, 320);
                break;
            }
            case 1: {
                drawIntro2(g);
                break;
            }
            case 2: {
                paintTitleMenu(g);
                break;
            }
            case STATE_LOADING: {
                GameEngine.clearScreen(g, 0);
                msg = "加载中...";
                int textX = 240 - GameEngine.font.stringWidth(msg) - 20;
                int textY = 320 - GameEngine.font.getHeight() - 20;
                GameEngine.font.drawText(g, msg, textX, textY, 255, 16777215, 1, (byte) 1);
                // The leader's action 7 plays beside the loading text, shifted further left for
                // wide sprites.
                if (player != null) {
                    int offsetX = -30;
                    if (player.isWide) {
                        offsetX = -60;
                    }
                    player.sprite.paintAction(g, 7, Draw.frameTick, textX + offsetX, textY + GameEngine.font.getHeight() - player.drawOffsetY, false);
                }
                GameEngine.resetClip(g);
                lineStart = textY + GameEngine.font.getHeight() - 120 + 10;
                g.setColor(16777215);
                // The wrapped tip ends 120 px above the bottom of the loading text.
                int blockTop = lineStart - 10 - GameEngine.font.getHeight() * wrappedLines.length;
                for (i = 0; i < wrappedLines.length; ++i) {
                    GameEngine.font.drawText(g, wrappedLines[i], 240 - GameEngine.font.stringWidth(wrappedLines[i]) >> 1,
                            blockTop + GameEngine.font.getHeight() * i, 16777215, 0, (byte) 0);
                }
                break;
            }
            case STATE_WORLD:
            case STATE_CAMERA_PAN: {
                renderFrame(g);
                break;
            }
            case 7: {
                drawRevealPanel(g);
                break;
            }
            case 8: {
                renderFrame(g);
                gameMenu.paint(g);
                break;
            }
            case STATE_TEXT_BOX: {
                // A bubble over the world shows the map behind it; over a battle it shows the
                // battle only when allowAttackSkill is set; over any other state it stands alone.
                if (bubbleReturnState == STATE_WORLD) {
                    renderFrame(g);
                } else if (bubbleReturnState == STATE_BATTLE && battleController.allowAttackSkill) {
                    battleController.paint(g);
                }
                drawDialog(g);
                break;
            }
            case STATE_INTRO: {
                drawIntro(g);
                break;
            }
            case STATE_WAIT: {
                renderFrame(g);
                break;
            }
            case 12: {
                drawPopups(g);
                break;
            }
            case STATE_CHOICE: {
                renderFrame(g);
                drawSecondPopups(g);
                break;
            }
            case 14: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                if (activeMenu != null) {
                    GameEngine.resetClip(g);
                    int panelW = activeMenu.getWidth();
                    int panelH = activeMenu.getHeight();
                    // The load menu is centred with the same padding as paintMenuPopup.
                    x = 240 - panelW >> 1;
                    y = 320 - panelH >> 1;
                    drawFramedPanel(g, x - 20, y - 10, panelW + 20 + 20, panelH + 10 + 10, true);
                    GameEngine.resetClip(g);
                    drawMenuBox(g, activeMenu, x, y, (byte) 0);
                }
                break;
            }
            case 15: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                // The volume bar is centred vertically with a 1-px side margin.
                y = (320 - (GameEngine.font.getHeight() + 20)) >> 1;
                drawVolumeBar(g, 1, y);
                break;
            }
            case STATE_DIALOG:
            case 17: {
                if (titleImage != null) {
                    g.drawImage(titleImage, 0, 0, 0);
                    Draw.fillTranslucent(g, -2013265920, 0, 0, 240, 320);
                }
                drawFramedPanel(g, 0, 0, 240, 320, true);
                if (editDialog != null) {
                    editDialog.draw(g, 10, 10);
                }
                GameEngine.resetClip(g);
                msg = "返回";
                GameEngine.font.drawText(g, msg, 230 - GameEngine.font.stringWidth(msg),
                        310 - GameEngine.font.getHeight(), 16777215, -1, (byte) 0);
                break;
            }
            case 19: {
                // dialogResult 99 and 98 show the yes/no quit prompt. Every other value shows the
                // channel screen.
                if (dialogResult == 99 || dialogResult == 98) {
                    GameEngine.resetClip(g);
                    GameEngine.clearScreen(g, 0);
                    g.setColor(16777215);
                    String[] lines = {"是否退出？"};
                    y = 320 - GameEngine.font.getHeight() * lines.length >> 1;
                    for (i = 0; i < lines.length; ++i) {
                        GameEngine.font.drawText(g, lines[i], 240 - GameEngine.font.stringWidth(lines[i]) >> 1,
                                y + GameEngine.font.getHeight() * i, 16777215);
                    }
                    if (GameEngine.isSwappedKeys()) {
                        GameEngine.font.drawText(g, "否", 5, 320 - GameEngine.font.getHeight() - 5, 16777215);
                        msg2 = "是";
                        GameEngine.font.drawText(g, msg2, 240 - GameEngine.font.stringWidth(msg2) - 5,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                    } else {
                        GameEngine.font.drawText(g, "是", 5, 320 - GameEngine.font.getHeight() - 5, 16777215);
                        msg2 = "否";
                        GameEngine.font.drawText(g, msg2, 240 - GameEngine.font.stringWidth(msg2) - 5,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                    }
                } else {
                    msg1 = "更多精彩游戏";
                    msg2 = "尽在游戏频道";
                    String portalUrl = "mobile.portal.example";
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(lastLogoImage, 240 - lastLogoImage.getWidth() >> 1,
                            320 - lastLogoImage.getHeight() >> 1, 0);
                    GameEngine.font.drawText(g, msg1, 240
                            - GameEngine.font.stringWidth(msg1) >> 1,
                            160 - GameEngine.font.getHeight(), 16777215);
                    GameEngine.font.drawText(g, msg2, 240
                            - GameEngine.font.stringWidth(msg2) >> 1,
                            162, 16777215);
                    GameEngine.font.drawText(g, portalUrl, 240
                            - GameEngine.font.stringWidth(portalUrl) >> 1,
                            160 + GameEngine.font.getHeight() + 4, 16777215);
                    g.drawImage(logo13Image, 120, 320
                            - logo13Image.getHeight()
                            - GameEngine.font.getHeight() - 10, 17);
                    if (GameEngine.isSwappedKeys()) {
                        GameEngine.font.drawText(g, "确认", 240
                                - logo13Image.getWidth() >> 1,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                        GameEngine.font.drawText(g, "退出",
                                240
                                        - (240
                                        - logo13Image.getWidth() >> 1)
                                        - GameEngine.font.stringWidth("退出"),
                                320 - GameEngine.font.getHeight() - 5,
                                16777215);
                    } else {
                        GameEngine.font.drawText(g, "退出", 240
                                - logo13Image.getWidth() >> 1,
                                320 - GameEngine.font.getHeight() - 5, 16777215);
                        GameEngine.font.drawText(g, "确认",
                                240
                                        - (240
                                        - logo13Image.getWidth() >> 1)
                                        - GameEngine.font.stringWidth("确认"),
                                320 - GameEngine.font.getHeight() - 5,
                                16777215);
                    }
                }
                break;
            }
            case STATE_BATTLE: {
                battleController.paint(g);
                break;
            }
            case STATE_SUCK_STAR: {
                drawEffect(g);
                break;
            }
            case 22: {
                drawBet(g);
                break;
            }
            case 23: {
                paintWithOverlay(g);
                break;
            }
            case 24: {
                paintDimmedPanel(g);
                break;
            }
            case STATE_MENU: {
                paintMenuPopup(g);
                break;
            }
            case STATE_CHOICE2: {
                renderFrame(g);
                drawSecondPopups(g);
                break;
            }
            case 33: {
                paintExitConfirm(g);
                break;
            }
            case 37: {
                drawMessageBox(g);
                break;
            }
            // Uses the real canvas size, which is landscape here, and puts the notice in the
            // bottom-right corner.
            case 45: {
                y = getWidth();
                x = getHeight();
                g.setColor(0);
                g.setClip(0, 0, y, x);
                g.fillRect(0, 0, y, x);
                GameEngine.font.drawText(g, landscapeNotSupportedText, y - GameEngine.font.stringWidth(landscapeNotSupportedText), x - GameEngine.font.getHeight(), 16777215, -1, (byte) 0);
                break;
            }
        }
        drawTextBox(g);
        drawFooter(g);
        if (battleController.finished) {
            drawToast(g);
        }
    }


    	
    private void drawSpiritBadge(Graphics g) {
        g.drawImage(hintImage, 240 - hintImage.getWidth(), 0, 0);
        // hiddenHeight is the empty part of the gauge: spirit 40 with a 50-px gauge hides 30 px.
        int hiddenHeight = 0;
        if (playerStats.spirit < 100) {
            hiddenHeight = gaugeImage.getHeight() - playerStats.spirit * gaugeImage.getHeight() / 100;
        }
        // The clip top moves down by hiddenHeight while the image stays at y 12, so the gauge
        // appears to fill from the bottom up.
        g.setClip(240 - hintImage.getWidth() + 26, 12 + hiddenHeight, gaugeImage.getWidth(), gaugeImage.getHeight());
        g.drawImage(gaugeImage, 240 - hintImage.getWidth() + 26, 12, 0);
        
        GameEngine.resetClip(g);

        // The number is capped at 999 for display only.
        int shownSpirit = playerStats.spirit;
        if (shownSpirit > 999) {
            shownSpirit = 999;
        }
        int textX = (hintImage.getWidth() - GameEngine.font.stringWidth("\u5143\u795e " + shownSpirit)) / 2;
        GameEngine.font.drawText(g, ("\u5143\u795e " + shownSpirit), 240 - hintImage.getWidth() + textX, 29, 0xff01f0ff, 0, (byte) 1);
    }


    
    private void drawMessageBox(Graphics g) {
        // The 176x208 box is centred: x 32, y 56.
        int boxWidth = 176;
        int boxHeight = 208;
        int boxX = 240 - boxWidth >> 1;	
        int boxY = 320 - boxHeight >> 1;
        
        // drawBarPanel stores the bar height in barThickness, and every offset below depends on
        // it, so this call must come first.
        drawBarPanel(g, boxX, boxY, boxWidth, boxHeight);
        
        int innerWidth = 128;
        int innerHeight = 85;
        
        GameEngine.resetClip(g);
        
        //shadow
        g.setColor(0x360c00);
        g.fillRect(boxX + 25 + 1, boxY + barThickness + 1, innerWidth - 4, innerHeight);
        g.fillRect(boxX + 25, boxY + barThickness + 2, innerWidth - 2, innerHeight - 2);
            g.fillRect(boxX + 24, boxY + barThickness + 3, innerWidth, innerHeight - 4);
            g.drawLine(boxX + 15, boxY + barThickness + innerHeight + 4, boxX + boxWidth - 15, boxY + barThickness + innerHeight + 4);

        // The title is centred across the screen, 5 px below the top bar.
        GameEngine.font.drawText(g, boxTitle, (240 - GameEngine.font.stringWidth(boxTitle)) >> 1, boxY + barThickness + 5, 0xff00a81c, 0, (byte) 1);

        if (battlePanel != null) {
        	battlePanel.draw(g, boxX + 22, boxY + barThickness + innerHeight + 7);
        }

        if (currentScene != null) {
            // The animation action menuX plays at x 110, 90 px below the box top.
            currentScene.drawLoop(g, menuX, animIndex, 110, boxY + 90, false);
        }
    }



    private int drawBar(Graphics g, int x, int y, int panelWidth) {
        // The clip starts at the bar, so nothing left of or above it is touched.
        g.setClip(x, y, 240, 320);
        
        int capWidth = backImage1.getWidth();
        int barHeight = backImage1.getHeight();
        
        // The stripes span the width between the caps plus one pixel, each at a fixed offset down
        // the bar.
        int spanLength = panelWidth - (capWidth * 2);
        spanLength++;
        
        // black border
        g.setColor(0x000000);
        g.drawRect(x + capWidth - 1, y + 1, spanLength, barHeight - 3);
        
        g.setColor(0x641f0b);
        g.drawRect(x + capWidth - 1, y + 2, spanLength, barHeight - 5);
        
        // outer
        g.setColor(0xa13600);
        g.fillRect(x + capWidth - 1, y + 3, spanLength, 2);
        g.fillRect(x + capWidth - 1, y + 23, spanLength, 2);
        
        // middle
        g.setColor(0xd97000);
        g.fillRect(x + capWidth - 1, y + 5, spanLength, 2);
        g.fillRect(x + capWidth - 1, y + 21, spanLength, 2);

        // inner
        g.setColor(0xe68a00);
        g.fillRect(x + capWidth - 1, y + 7, spanLength, 2);
        g.fillRect(x + capWidth - 1, y + 19, spanLength, 2);

        // core
        g.setColor(0xf6c046);
        g.fillRect(x + capWidth - 1, y + 9, spanLength, 10);
        
        // Caps: the left one as it is, the right one with transform 2 at the right end.
        g.drawImage(backImage1, x, y, 0);
        Draw.drawImage(g, backImage1, x + panelWidth - backImage1.getWidth(), y, 2);
        
        // The cap image height is the bar thickness, which callers keep in barThickness.
        return barHeight;
    }



    private void drawBarPanel(Graphics g, int x, int y, int panelWidth, int panelHeight) {
        // The first drawBar call mainly measures the cap height; the bars are drawn again after
        // the body so they cover its ends.
        barThickness = drawBar(g, x, y, panelWidth);
        g.setClip(x, y, 240, 320);
        
        // inner
        g.setColor(0x803900);
        // The body starts 2 px inside the top bar and ends 2 px inside the bottom one.
        g.fillRect(x + 7, y + barThickness - 2, panelWidth - 15, (panelHeight - 2 * barThickness) + 4);
        
        // lines
        g.setColor(0x4a1c00);
        g.drawRect(x + 5, y + barThickness - 2, panelWidth - 11, (panelHeight - 2 * barThickness) + 4);
        g.drawRect(x + 7, y + barThickness - 2, panelWidth - 15, (panelHeight - 2 * barThickness) + 4);
        
        g.setColor(0xedda83);
        g.drawRect(x + 6, y + barThickness - 2, panelWidth - 13, (panelHeight - 2 * barThickness) + 4);
        
        // left border chunky pattern 
        drawTiledImage(g, backImage2, x + 8, y + barThickness - 2, (panelHeight - 2 * barThickness) + 4, 0, false);
        
        // right border chunky pattern 
        drawTiledImage(g, backImage2, (x + panelWidth) - 15, y + barThickness - 2, (panelHeight - 2 * barThickness) + 4, 2, false);
        
        // top and bottom bars
        drawBar(g, x, y, panelWidth);
        drawBar(g, x, y + panelHeight - barThickness, panelWidth);
    }



    /**
     * Tiles an image along one axis inside a clip of the given length.
     *
     * @param x the origin x
     * @param y the origin y
     * @param length the length of this tiled sequence
     * @param rotation transform passed to drawRegion, 0 draws the image unchanged
     * @param horizontal true tiles along x, false along y
     */
    private void drawTiledImage(Graphics g, Image image, int x, int y, int length, int rotation, boolean horizontal) {
        int width = image.getWidth();
        int height = image.getHeight();
        
        //horizontal
        if (horizontal) {
        	g.setClip(x, y, length, height);
            // One tile more than fits is drawn, so the last partial tile is clipped: length 100
            // with 30-px tiles draws 4 tiles over 120 px.
            int tileCount = length / width;
            ++tileCount;
            for (int i = 0; i < tileCount; i++) {
                if (rotation == 0) {
                    g.drawImage(image, x + i * width, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, width, height, rotation, x + i * width, y, Draw.anchor);
                }
            }
            
        //vertical
        } else {
            g.setClip(x, y, width, length);
            int tileCount = length / height;
            ++tileCount;
            for (int i = 0; i < tileCount; i++) {
                if (rotation == 0) {
                	g.drawImage(image, x, y + i * height, 0);
                } else {
                	g.drawRegion(image, 0, 0, width, height, rotation, x, y + i * height, Draw.anchor);
                }
            }
        }
    }


    
    public void addLine(String lineText) {
		// Each line gets an age counter at the same index in lineAges. Both vectors must always
		// be added to and removed from together.
		lineTexts.addElement(lineText);
		lineAges.addElement(new Integer(0));
	}


	
	public void updateLines() {
		if (lineTexts == null) {
			return;
		}
		if (lineTexts.isEmpty()) {
			shownLineCount = 0;
			lineTickCounter = 0;
			return;
		}
		// One more queued line is revealed every 5 ticks, up to the queue size. shownLineCount counts
		// the lines currently shown.
		if ((lineTickCounter % 5 == 0) && (shownLineCount < lineTexts.size())) {
			++shownLineCount;
		}
		if (shownLineCount > 0) {
			// The oldest line is dropped once it has aged 25 ticks. shownLineCount is decremented so
			// it still counts only the lines shown.
			if (((Integer) lineAges.elementAt(0)).intValue() >= 25) {
				lineTexts.removeElementAt(0);
				lineAges.removeElementAt(0);
				--shownLineCount;
			}
			// Only shown lines age. Three lines queued together appear at ticks 0, 5 and 10, and
			// the first drops once it has aged 25 ticks.
			for (int i = 0; i < shownLineCount; i++) {
				int age = ((Integer) lineAges.elementAt(i)).intValue();
				lineAges.setElementAt(new Integer(age + 1), i);
			}
		}
		++lineTickCounter;
	}


	
	 public void drawLines(Graphics g) {
			if (lineTexts == null) {
				return;
			}
			if (lineTexts.isEmpty()) {
				return;
			}
			
			GameEngine.resetClip(g);
			
			String line;
			int textX = 3;
			// Shown lines stack upward, so the last one ends 50 px above the bottom.
			int lineY = 320 - (GameEngine.font.getHeight() * shownLineCount) - 50;
			
			for (int i = 0; i < shownLineCount; i++) {
				line = (String) lineTexts.elementAt(i);
				GameEngine.font.drawText(g, line, textX, lineY + (GameEngine.font.getHeight() * i), 0xffff00, 0, (byte) 1);
			}
		}



    public void showTextBox(String text, byte style, int lineCount, byte align) {
        // Zero selects the default of two lines. The same number is also passed to setPosition,
        // where it is the scroll mode.
        if (lineCount == 0) {
            lineCount = 2;
        }
        // The panel is 220 px wide and as tall as the text band, and align sets its advance mode.
        textBox = new BattlePanel(text, 220, GameEngine.font, panelStyle, style);
        textBox.setView(textBandHeight, GameEngine.font.getHeight(), lineCount);
        textBox.setAdvanceMode(align);
        textBox.setMaxLines(lineCount);
    }



    /**
     *
     * @param color a negative value hides the overlay
     * @param opacityPercent opacity in percent, values outside 1..99 give full opacity
     */
    public void showOverlay(int color, int opacityPercent) {
        if (color < 0) {
            overlayOn = false;
            return;
        }
        overlayOn = true;
        int alpha;
        // 50 percent gives alpha 127.
        if (opacityPercent > 0 && opacityPercent < 100) {
            alpha = (255 * opacityPercent) / 100;
        } else {
            alpha = 255;
        }
        overlayColor = color;
        overlayAlpha = alpha;
    }



    public void hideTextBox() {
        // Also turns the band overlay off.
        textBox = null;
        overlayOn = false;
    }



    public void updateTextBox() {
        if (textBox != null) {
            textBox.update();
        }
    }



    public void drawTextBox(Graphics g) {
        if (textBox != null) {
            
            GameEngine.resetClip(g);
            
            // The band overlay covers y 200 to the bottom, around the text drawn at (10, 210).
            if (overlayOn) {
            	Draw.fillTranslucent(g, (overlayAlpha << 24) | overlayColor, 0, (320 - textBandHeight - textBandMargin * 2), 240, textBandHeight + textBandMargin * 2);
            }
            textBox.draw(g, 10, 320 - textBandHeight - textBandMargin);
        }
    }



    public void setPendingScript(String scriptPath) {
        // While set, drawFooter shows the back icon and commitPendingMessage waits for the back
        // key.
        pendingScriptPath = scriptPath;
    }



    public void drawFooter(Graphics g) {
        if (pendingScriptPath != null) {
        	Draw.drawImage(g, backImage, 240 - backImage.getWidth() - 5, 320 - backImage.getHeight() - 5, 0);
        }
    }



    public void commitPendingMessage() {
        // Back stops the current script, queues the pending one, and clears the text box and the
        // pending path.
        if (pendingScriptPath != null && GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
            stepScript();
        	setScriptPath(pendingScriptPath);
            hideTextBox();
            setPendingScript(null);
        }
    }



    public void showIntroImage(Image image, int scrollRate, byte align) {
        // Rate 0 keeps the image still; the back soft key in endIntro leaves.
        introImage = image;
        introSpeed = scrollRate;
        introAlign = align;
        introElapsed = 0;
        sceneState = STATE_INTRO;
    }



    public void showIntroByName(String name, int scrollRate, byte align) {
        // Script command 96. align comes from parseDirection: "u" scrolls up from the top, "d"
        // down from the bottom, and "l" and "r" sideways.
        showIntroImage(Draw.loadImage(picDir + name + imageExt), scrollRate, align);
        pauseScript();
    }



    public void advanceIntro() {
        // Counts frames only while an image is shown.
        if (introImage != null) {
            introElapsed++;
        }
    }



    public void endIntro() {
        // Back leaves the intro; hideTextBox also clears any caption shown with it.
        if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true)) {
            introImage = null;
            hideTextBox();
            savedState = sceneState;
            sceneState = STATE_WORLD;
            resumeScript();
        }
    }


    
    public void drawIntro(Graphics g) {
        if (introImage == null) {
            return;
        }
        
        GameEngine.resetClip(g);
        
        GameEngine.clearScreen(g, 0x000000);
        
        // The image area runs from topMargin to the top of the 120-px text band, y 10 to 200.
        int bandHeight = textBandHeight + textBandMargin * 2;
        int scrolled = 0;
        // The image stays still for the first scrollThreshold frames, then moves introSpeed px per
        // frame.
        if (introElapsed > scrollThreshold) {
            scrolled = introSpeed * (introElapsed - scrollThreshold);
        }
        
        int x = 0;
        int y = 0;
        
        if (introAlign == 0 || introAlign == 1) {
            x = 240 - introImage.getWidth() >> 1;
            // An image that fits is centred in the area; a taller one scrolls and stops at its far
            // edge. With height 400, speed 2 and align 0, y is 10 until frame 10, -10 at frame 20,
            // and never below -200.
            if (introImage.getHeight() <= 320 - bandHeight - topMargin) {
                    y = topMargin + (320 - bandHeight - topMargin - introImage.getHeight() >> 1);
            } else if (introAlign == 0) {
                    y = topMargin - scrolled;
                    int limit = 320 - bandHeight - introImage.getHeight();
                    if (y < limit) {
                        y = limit;
                    }
            } else if (introAlign == 1) {
                    y = 320 - bandHeight - introImage.getHeight() + scrolled;
                    if (y > topMargin) {
                        y = topMargin;
                    }
            }
            
        } else if (introAlign == 2 || introAlign == 3) {
            y = 320 - bandHeight - introImage.getHeight() >> 1;
            if (introImage.getWidth() <= 240) {
            	x = 240 - introImage.getWidth() >> 1;
            } else if (introAlign == 2) {
            	x = -scrolled;
            	if(x < (240 - introImage.getWidth())) {
            		x = 240 - introImage.getWidth();
            	}
            } else if (introAlign == 3) {
            	x = 240 - introImage.getWidth() + scrolled;
            	if(x > 0) {
            		x = 0;
            	}
            }
        }  
        
        g.setClip(0, topMargin, 240, 320 - topMargin - bandHeight);
        
        // Fades in by 2 alpha per frame and is fully opaque from frame 128.
        int alpha = introElapsed * 2;
        if(alpha < 255) {
            Draw.drawImageAlpha(g, introImage, x, y, 0, alpha);
        } else {
            Draw.drawImage(g, introImage, x, y, 0);
        }
        
        // The back icon is always drawn, since back is the way out.
        Draw.drawImage(g, backImage, 240 - backImage.getWidth() - 5, 320 - backImage.getHeight() - 5, 0);
    }



    public void showBallPopup(int ballIndex, String text) {
        if (text != null) {
            showTextBox(text, (byte) 1, 0, (byte) 0);
        }
        // The ball is centred onto a copy of the background and shown as a still intro image, with
        // the text in the band when given.
        Image background = Draw.loadImage(picDir + "ballbg" + imageExt);
        Image picture = Image.createImage(background.getWidth(), background.getHeight());
        Graphics gr = picture.getGraphics();
        gr.drawImage(background, 0, 0, Draw.anchor);
        Image ball = Draw.loadImage(picDir + "ball" + ballIndex + imageExt);
        gr.drawImage(ball, (background.getWidth() - ball.getWidth()) >> 1, (background.getHeight() - ball.getHeight()) >> 1, Draw.anchor);
        showIntroImage(picture, 0, (byte) 0);
        pauseScript();
    }



    public void drawPopups(Graphics g) {
        renderFrame(g);
        
        int y;
        int width;
        int height;
        int x;
        if (confirmDialog != null) {
        	
        	width = confirmDialog.getWidth();
        	height = confirmDialog.getHeight();
            x = (240 - width) >> 1;
            // Dialog and menu are centred together, the menu 25 px below the dialog.
            y = (320 - height - confirmMenu.getHeight()) / 2;
            drawFramedPanel(g, x - 10, y - 10, width + 20, height + 20, true);
            
            GameEngine.resetClip(g);
            
            confirmDialog.draw(g, x, y);
            if (confirmMenu != null) {
            	
                GameEngine.resetClip(g);
                
                int menuWidth = confirmMenu.getWidth();
                int menuHeight = confirmMenu.getHeight();
                x = (240 - menuWidth) >> 1;
                y += height + 25;
                drawFramedPanel(g, x - 20, y - 10, menuWidth + 40, menuHeight + 20, true);
                drawMenuBox(g, confirmMenu, x, y, (byte) 0);
            }
        }
    }



    public void drawSecondPopups(Graphics g) {
        // Without a prompt the list sits at y 80; with one, it follows 25 px below the prompt.
        int y = 80;
        int width;
        int height;
        int x;
        if (choiceDialog != null) {
        	
        	GameEngine.resetClip(g);
        	
            width = choiceDialog.getWidth();
            height = choiceDialog.getHeight();
            x = (240 - width) >> 1;
            int dialogY = (320 - height - choiceList.getHeight()) / 2;
            y = dialogY + height + 25;
            drawFramedPanel(g, x - 10, dialogY - 10, width + 20, height + 20, true);
            
            GameEngine.resetClip(g);
            
            choiceDialog.draw(g, x, dialogY);
        }
        if (choiceList != null) {
        	
        	GameEngine.resetClip(g);
        	
            width = choiceList.getWidth();
            height = choiceList.getHeight();
            x = (240 - width) >> 1;
            drawFramedPanel(g, x - 20, y - 10, width + 40, height + 20, true);
            drawMenuBox(g, choiceList, x, y, (byte) 0);
        }
    }



    //////////////////////////////////////
    ///////////Toast MESSAGE////////////////
    //////////////////////////////////////
    public void drawToast(Graphics g) {
        if (messageVisible) {
        	
            GameEngine.resetClip(g);
            
            // The toast band sits 10 px above the bottom edge.
            int y = 320 - GameEngine.font.getHeight() - 10;
            Draw.fillTranslucent(g, 0x88000000, 0, y - 2, 240, GameEngine.font.getHeight() + 4);
            String message = (String) messages.firstElement();
            // The message starts at the right edge and moves 4 px left for each increment of
            // messageScroll.
            GameEngine.font.drawText(g, message, 240 - messageScroll * 4, y, 0xffffff, 0, (byte) 0);
        }
    }


    
	//////////////////////
	///////POPUP DIALOG //////
	///////////////////
    public void drawDialog(Graphics g) {
        if (currentDialog == null) {
            return;
        }
        
        GameEngine.resetClip(g);
        
        int x = 0;
        int y = 0;
        // Style 1 fills the screen, style 0 is a full-width panel centred vertically, and style 2
        // is a narrow centred panel. An icon adds the key image's height below the text.
        if (dialogStyle == 1) {
            y = 25;
            drawFramedPanel(g, 0, 0, 240, 320, true);
            currentDialog.draw(g, 10, y);
        } else if (dialogStyle == 0) {
            x = 10;
            y = (320 - currentDialog.getHeight()) / 2 - 10;
            int panelHeight = currentDialog.getHeight() + 20;
            if (hasIcon) {
                panelHeight += keyImage.getHeight();
            }
            drawFramedPanel(g, 0, y - 10, 240, panelHeight, true);
            currentDialog.draw(g, x, y);
            
        } else if (dialogStyle == 2) {
            y = (320 - currentDialog.getHeight()) / 2 - 10;
            // The narrow style is ten characters wide and centred; its text keeps the same 10 px
            // margin inside the panel as the wide styles.
            int panelWidth = GameEngine.font.charWidth() * 10;
            x = (240 - panelWidth) / 2 + 10;
            int panelHeight = currentDialog.getHeight() + 20;
            if (hasIcon) {
                panelHeight += keyImage.getHeight();
            }
            drawFramedPanel(g, (240 - panelWidth) / 2, y - 10, panelWidth, panelHeight, true);
            currentDialog.draw(g, x, y);
        }
        
        if (hasIcon) {
        	Draw.drawImage(g, keyImage, 240 - keyImage.getWidth() >> 1, y + currentDialog.getHeight() + 5, 0);
        }        
    }


    
	public void updateBlink() {
		
		if(portrait == null) {
			return;
		}
		
		if(!blinkOn) {
			// A new wait of 20 to 39 frames is drawn. After it comes a blink of one pass of action
			// 0, or of two passes one time in five.
			if(blinkInterval == 0) {
				blinkInterval = Draw.random(20, 40);
			} else {
				blinkTimer++;
				
				if(blinkTimer >= blinkInterval) {
					int roll = Draw.randomPercent();
					if(roll < 80) {
						blinkDuration = portrait.actions[0].frameCount;
					} else {
						blinkDuration = portrait.actions[0].frameCount * 2;
					}
					blinkInterval = 0;
					blinkTimer = 0;
					blinkOn = true;
				}
			}	
		} else {	      
			blinkTimer++;
			if (blinkTimer >= blinkDuration) {
				blinkTimer = 0;
				blinkOn = false;
			}
		}
	}


	
	public void drawRevealPanel(Graphics g) {
        renderFrame(g);
        
        GameEngine.resetClip(g);
        
        int textLineHeight = GameEngine.font.getHeight() + 5;
        // Three rows: the speaker's name, then two lines of text.
        int panelHeight = (textLineHeight * 3) + 10;
        
        // Subtraction precedes the shift, so the text of width portraitTextWidth is centred.
        int left = 240 - portraitTextWidth >> 1;
        
        int top = 320 - panelHeight;
        
        drawFramedPanel(g, 0, top, 240, panelHeight, true);
        
        if(portrait != null) {
	        if(blinkOn) {
				// A left-facing portrait is drawn at the left edge, flipped; otherwise it is drawn
				// at the right edge.
				if (faceLeft) {
					portrait.drawLoop(g, 0, blinkTimer, 0, top, true);
				} else {
					portrait.drawLoop(g, 0, blinkTimer, 240, top, false);
				}
			} else {
				if (faceLeft) {
					portrait.paintAction(g, 0, 0, 0, top, true);
				} else {
					portrait.paintAction(g, 0, 0, 240, top, false);
				}
			}
        }
        
        GameEngine.resetClip(g);
        
        top += 5;
        top += (textLineHeight - GameEngine.font.getHeight()) >> 1;
        
		GameEngine.font.drawText(g, speakerName, left, top, 0xffffff, 0xff, (byte)1);
		
		// The reveal cursor moves one character per draw. Once it passes pageCharTotal, all pages are
		// shown in full.
		if(!revealDone) {
			cursorCol++;
			if(cursorCol > pageCharTotal) {
				revealDone = true;
			}
		}
		
		top += textLineHeight;
		
		if (textPager != null) {
			int charsBefore = 0;
			
			for (int i = 0; i < 2 && pageFirstLine + i < textPager.lineCount(); i++) {
				boolean shown = false;
                
                if (revealDone) {
                    shown = true;
                } else {
                    if (cursorCol > charsBefore) {
                        shown = true;
                        
                        // reveal only the characters typed so far on this line
                        if (cursorCol < charsBefore + pageCharCounts[i]) {                    
                            g.setClip(left, top + textLineHeight * i, charWidth * (cursorCol - charsBefore), textLineHeight);
                        }
                    }
                }
                
                if (shown) {
                    textPager.drawLine(g, pageFirstLine + i, left, top + textLineHeight * i);
                }
               
                charsBefore += pageCharCounts[i];
			}
		}
	}

    

    /**
     *
     * @param color a negative value turns the fade off
     * @param percent opacity in percent, values outside 1..99 give full opacity
     */
    public void setFade(int color, int percent) {
        if (color < 0) {
            fadeOut = false;
            return;
        }
        fadeOut = true;
        int alpha;
        // 40 percent gives alpha 102.
        if (percent > 0 && percent < 100) {
            alpha = percent * 255 / 100;
        } else {
            alpha = 255;
        }
        fadeColor = color;
        fadeAlpha = alpha;
    }



    public void startFlash(int color, int secondColor, int percent, int duration) {
        // A negative colour or duration turns the flash off; duration 0 runs until it is turned
        // off.
        if (color >= 0 && duration >= 0) {
            flashColorA = color;
            flashColorB = secondColor;
            int alpha;
            if (percent > 0 && percent < 100) {
                alpha = percent * 255 / 100;
            } else {
                alpha = 255;
            }
            flashAlpha = alpha;
            flashDuration = duration;
            flashElapsed = 0;
            flashActive = true;
        } else {
            flashActive = false;
        }
    }



    public void startSweep(int firstSize, int secondSize, int steps, byte hAlign, byte vAlign) {
        // A negative first size turns the bars off. hAlign becomes the orientation and vAlign the
        // mode.
        if (firstSize < 0) {
            sweepActive = false;
        } else {
            sweepFirstSize = firstSize;
            sweepSecondSize = secondSize;
            sweepOrientation = hAlign;
            sweepMode = vAlign;
            sweepSteps = steps;
            sweepElapsed = 0;
            sweepActive = true;
        }
    }



    public void startPulse(int duration) {
        // This drives the opening bars (pulse), not the camera shake. Any call, including one
        // that stops the pulse, also stops the sweep.
        sweepActive = false;
        if (duration <= 0) {
            pulseActive = false;
        } else {
            pulseDuration = duration;
            pulseElapsed = 0;
            pulseActive = true;
        }
    }



    public void clearEffects() {
        // Shake, tint, overlay and the text box are left as they are.
        fadeOut = false;
        flashActive = false;
        sweepActive = false;
        pulseActive = false;
        fadeVisibleIds = null;
    }



    public void setTint(int color, int percent) {
        // There is no off value here; renderToImage skips the tint only for a negative colour.
        tintColor = color;
        int alpha;
        if (percent > 0 && percent < 100) {
            alpha = percent * 255 / 100;
        } else {
            alpha = 255;
        }
        tintAlpha = alpha;
    }



    /**
     * Starts a camera shake; a negative duration stops it.
     * axis: 0 = horizontal, 1 = vertical, otherwise both.
     */
    public void startShake(int duration, int magnitude, byte axis) {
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
            // A duration of 0 never ends; otherwise the shake stops once shakeTimer reaches the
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

        // The offset moves the view for this frame only; renderFrame puts the saved camera back
        // afterwards.
        cameraX += shakeDX;
        cameraY += shakeDY;
        gameMap.setCamera(cameraX, cameraY);
    }



    /**
     * Draws one frame: map and sprites, HUD, caption and the screen overlays.
     */
    public void renderFrame(Graphics g) {
        // A fully opaque fade skips the map and sprites entirely.
        if (!fadeOut || fadeAlpha < 0xff) {
            if (gameMap == null) {
                return;
            }
            savedScrollX = cameraX;
            savedScrollY = cameraY;
            updateShake();
            gameMap.drawBackLayer(g, 0, 0);
            paintScene(g);
            gameMap.drawFrontLayer(g, 0, 0);
            // A player flagged drawOnTop is painted after the upper map layer, so the map cannot
            // cover it. This does not happen in state 8.
            if (player.drawOnTop && sceneState != 8) {
                player.paint(g, cameraX, cameraY, 0, 0);
            }
            // undo the shake offset for the rest of the frame
            cameraX = savedScrollX;
            cameraY = savedScrollY;
        }
        Audio.paint(g);
        drawLines(g);
        // --- HUD for game state 5 ---
        if (sceneState == STATE_WORLD) {
            paintHud(g);
        }
        GameEngine.resetClip(g);
        // --- caption slides down from above the screen and stops at y = 5 ---
        int slideStep = 2;
        captionTicks++;
        // With a 16-px font the caption starts at -14 and rests at 5 from the 11th frame.
        final int slideY = -GameEngine.font.getHeight() + slideStep * captionTicks;
        int capY = (slideY > 5) ? 5 : slideY;
        GameEngine.font.drawText(g, caption, 5, capY, -1, 0, (byte) 1);
        GameEngine.font.drawGradientString(g, caption, 5, capY, gradientColors, (byte) 0);
        if (flying) {
            drawSpiritBadge(g);
        }
        // --- fade overlay ---
        if (fadeOut) {
            Draw.fillTranslucent(g, fadeColor | (fadeAlpha << 24), 0, 0, 240, 320);
            // When the fade is fully opaque and fadeVisibleIds is set, the sprite layer is painted again
            // on top of the black. Only sprites stay visible.
            if (fadeAlpha >= 0xff && fadeVisibleIds != null) {
                paintScene(g);
            }
        }

        // --- colour-flash overlay ---
        if (flashActive) {
            // The flash duration counts renderFrame calls.
            if (flashDuration > 0 && flashElapsed >= flashDuration) {
                flashActive = false;
            }
            flashElapsed++;
        }
        if (flashActive) {
            // One colour flashes every second frame. Two colours alternate: A on frames divisible
            // by 4 and B two frames later.
            if (flashColorB < 0) {
                if ((flashElapsed & 1) == 0) {
                    Draw.fillTranslucent(g, flashColorA | (flashAlpha << 24), 0, 0, 240, 320);
                }
            } else if ((flashElapsed & 3) == 0) {
                Draw.fillTranslucent(g, flashColorA | (flashAlpha << 24), 0, 0, 240, 320);
            } else if ((flashElapsed & 3) == 2) {
                Draw.fillTranslucent(g, flashColorB | (flashAlpha << 24), 0, 0, 240, 320);
            }
        }

        // --- black bars closing in ---
        if (sweepActive) {
            int curX = sweepFirstSize;
            int curY = sweepSecondSize;
            // A step count of 0 skips the animation and draws the bars at their final sizes
            // (sweepFirstSize and sweepSecondSize) straight away.
            if (sweepSteps > 0) {
                if (sweepElapsed < sweepSteps) {
                    // Mode 0 grows the bars from zero. With sweepFirstSize = 40, step 10 and elapsed 5,
                    // the first bar is 20 px.
                    if (sweepMode == 0) {
                        curX = sweepFirstSize * sweepElapsed / sweepSteps;
                        curY = sweepSecondSize * sweepElapsed / sweepSteps;
                    } else {
                        int dim = 0;
                        if (sweepOrientation == 0) {
                            // In the other mode the bars start by meeting in the middle and open
                            // out to their final sizes. With top/bottom bars, sweepFirstSize = sweepSecondSize
                            // = 40: dim = (320 - 80) / 2 = 120. Both bars start at 160, covering
                            // the full 320 px, and shrink to 40.
                            dim = (320 - sweepFirstSize - sweepSecondSize) >> 1;
                        } else if (sweepOrientation == 1) {
                            dim = (240 - sweepFirstSize - sweepSecondSize) >> 1;
                        }
                        int sub = dim * sweepElapsed / sweepSteps;
                        curX = sweepFirstSize + (dim - sub);
                        curY = sweepSecondSize + (dim - sub);
                    }
                }
                sweepElapsed++;
            }
            g.setColor(0);
            if (sweepOrientation == 0) {
                g.fillRect(0, 0, 240, curX);
                g.fillRect(0, 320 - curY, 240, curY);
            } else if (sweepOrientation == 1) {
                g.fillRect(0, 0, curX, 320);
                g.fillRect(240 - curY, 0, curY, 320);
            }
        }

        // --- black bars opening out ---
        if (pulseActive && pulseDuration > 0) {
            if (pulseElapsed < pulseDuration) {
                // This reuses the sweep's sizes and alignment. The bars shrink linearly to
                // nothing: sweepFirstSize = 40, duration 10, elapsed 5 gives rW = 20.
                int rW = (sweepFirstSize - (sweepFirstSize * pulseElapsed / pulseDuration));
                int rH = (sweepSecondSize - (sweepSecondSize * pulseElapsed / pulseDuration));
                g.setColor(0);
                if (sweepOrientation == 0) {
                    g.fillRect(0, 0, 240, rW);
                    g.fillRect(0, 320 - rH, 240, rH);
                } else if (sweepOrientation == 1) {
                    g.fillRect(0, 0, rW, 320);
                    g.fillRect(240 - rH, 0, rH, 320);
                }
            } else {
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
        for (int i = 0; i < n; i++) {
            Sprite a = (Sprite) drawables.elementAt(i);
            if (a == null) {
                continue;
            }
            // The key is y plus sortOffset. The smallest remaining key moves to i, so lower
            // sprites paint later and cover higher ones, and the order stays in drawables.
            int minKey = a.y + a.sortOffset;
            int minIdx = i;
            if (i < n - 1) {
                Sprite b = null;
                for (int j = i + 1; j < n; j++) {
                    b = (Sprite) drawables.elementAt(j);
                    if (b == null) {
                        continue;
                    }
                    int key = b.y + b.sortOffset;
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
        GameEngine.resetClip(g);
        // Menu icon bottom-left and bag bottom-right, with the 1-key hint beside the menu when
        // difficulty is not 0 and the 7-key hint beside the bag.
        int hudY = 320 - menuImage.getHeight() - 2;
        if (difficulty != 0) {
            g.drawImage(key1Image,
                    (50 + menuImage.getWidth()),
                    (318 - key1Image.getHeight()),
                    0);
        }
        g.drawImage(key7Image,
                (240 - bagImage.getWidth() - 50 - key7Image.getWidth()),
                (318 - key7Image.getHeight()),
                0);
        Draw.drawImage(g, menuImage, 2, hudY, 0);
        Draw.drawImage(g, bagImage, 240 - bagImage.getWidth() - 2, hudY, 0);
    }



    // ------------------------------------------------------------------
    //  Input raw events
    // ------------------------------------------------------------------

    protected void keyPressed(int keycode) {
        // Keys are recorded and processed as the event arrives; the game thread reads the result
        // in tick.
        GameEngine.onKeyPressed(keycode);
        GameEngine.processInput();
    }


    protected void keyReleased(int keycode) {
        GameEngine.onKeyReleased(keycode);
    }


    // ------------------------------------------------------------------
    //  Input state queries forwarded to GameEngine
    // ------------------------------------------------------------------

    /** Fire or the 5 key pressed (the press is consumed). */
    public static  boolean isKeyConfirm() {
        return GameEngine.isKeyPressed(GameEngine.KEY_FIRE, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 5, true);
    }


    /** Up or the 2 key pressed (the press is consumed). */
    public static boolean isKeyUp() {
        return GameEngine.isKeyPressed(GameEngine.KEY_UP, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 2, true);
    }



    /** Down or the 8 key pressed (the press is consumed). */
    public static boolean isKeyDown() {
        return GameEngine.isKeyPressed(GameEngine.KEY_DOWN, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 8, true);
    }



    /** Left or the 4 key pressed (the press is consumed). */
    public static  boolean isKeyLeft() {
        return GameEngine.isKeyPressed(GameEngine.KEY_LEFT, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 4, true);
    }



    /** Right or the 6 key pressed (the press is consumed). */
    public static  boolean isKeyRight() {
        return GameEngine.isKeyPressed(GameEngine.KEY_RIGHT, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 6, true);
    }



    // ------------------------------------------------------------------
    //  System notifications
    // ------------------------------------------------------------------

    public void hideNotify() {
        stopSong();
        // Losing visibility always stops the music. Outside state 31 it also sets paused.
        if (sceneState != 31) {
            paused = true;
        }
    }



    public void sizeChanged(int w, int h) {
        // Wider than high: state 45 shows landscapeNotSupportedText and the game stands still.
        // Turned back, it goes on in the state it was in.
        if (w > h) {
            if (sceneState != 45) {
                portraitState = sceneState;
                sceneState = 45;
            }
        } else if (sceneState == 45) {
            sceneState = portraitState;
        }
    }



    // ------------------------------------------------------------------
    //  Data parsing / loading
    // ------------------------------------------------------------------

    /** Parses "a,b,c;d,e,f" into a column-major short table. */
    public short[][] parseShortMatrix(String text) {
        // Each ';' group is one id,value pair: "5,30;7,70" gives matrix[0] {5, 7} and matrix[1]
        // {30, 70}. The first group sets the column count.
        String[] rows = StringSplitter.split(text, ';');
        short[][] matrix = new short[StringSplitter.split(rows[0], ',').length][rows.length];
        for (int m = 0; m < rows.length; ++m) {
            String[] cells = StringSplitter.split(rows[m], ',');
            for (int n = 0; n < cells.length; ++n) {
                matrix[n][m] = Short.parseShort(cells[n]);
            }
        }
        return matrix;
    }



    public short[] parseShortArray(String row) {
        // Splits on ',' and parses each part; a non-number throws NumberFormatException.
        String[] parts = StringSplitter.split(row, ',');
        short[] values = new short[parts.length];
        for (int m = 0; m < parts.length; ++m) {
            values[m] = Short.parseShort(parts[m]);
        }
        return values;
    }



    public byte[] parseByteArray(String row) {
        String[] parts = StringSplitter.split(row, ',');
        byte[] values = new byte[parts.length];
        for (int m = 0; m < parts.length; ++m) {
            values[m] = Byte.parseByte(parts[m]);
        }
        return values;
    }



    public void loadRoleDefs(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            // Fields are read in the file's order and widths. The table is replaced before
            // reading, so a failure leaves roleDefs partly filled.
            int count = dataInputStream.readInt();
            UnitData[] units = roleDefs = new UnitData[count];
            int m = 0;
            while (m < count) {
                units[m] = new UnitData();
                units[m].baseId = dataInputStream.readShort();
                units[m].name = dataInputStream.readUTF();
                units[m].label = dataInputStream.readUTF();
                units[m].frameNames = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].spritePath = dataInputStream.readUTF();
                units[m].actionNames = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].kind = dataInputStream.readByte();
                units[m].baseHp = dataInputStream.readShort();
                units[m].baseMp = dataInputStream.readShort();
                units[m].baseAttack = dataInputStream.readShort();
                units[m].baseDefense = dataInputStream.readShort();
                units[m].baseSkill = dataInputStream.readShort();
                units[m].magicDefense = dataInputStream.readShort();
                units[m].baseSpeed = dataInputStream.readByte();
                units[m].baseHit = dataInputStream.readShort();
                units[m].baseCrit = dataInputStream.readByte();
                units[m].baseDodge = dataInputStream.readShort();
                units[m].baseLuck = dataInputStream.readShort();
                units[m].growthTier = dataInputStream.readByte();
                units[m].expGrowth = dataInputStream.readShort();
                units[m].hpGrowth = dataInputStream.readByte();
                units[m].mpGrowth = dataInputStream.readByte();
                units[m].attackGrowth = dataInputStream.readByte();
                units[m].defenseGrowth = dataInputStream.readByte();
                units[m].levelCap = dataInputStream.readByte();
                units[m].rarity = dataInputStream.readByte();
                units[m].speedGrowth = dataInputStream.readByte();
                units[m].sortKey = dataInputStream.readByte();
                units[m].shape = dataInputStream.readByte();
                // Each ';'-separated group becomes one row of shorts in levelTable.
                String[] levelRows = StringSplitter.split(dataInputStream.readUTF(), ';');
                units[m].levelTable = new short[levelRows.length][];
                int row = 0;
                while (row < levelRows.length) {
                    units[m].levelTable[row] = this.parseShortArray(levelRows[row]);
                    ++row;
                }
                ++m;
            }
        } catch (Exception ex) {
            Draw.handleException(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
        }
    }



    public void loadNpcDefs(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            // The read order and error behaviour match loadRoleDefs. A failed read leaves null
            // entries in npcDefs.
            ItemRecord[] items = GameCanvas.npcDefs = new ItemRecord[count];
            int m = 0;
            while (m < count) {
                items[m] = new ItemRecord();
                items[m].id = dataInputStream.readShort();
                items[m].name = dataInputStream.readUTF();
                items[m].animationName = dataInputStream.readUTF();
                items[m].imageNames = StringSplitter.split(dataInputStream.readUTF(), ';');
                items[m].type = dataInputStream.readByte();
                items[m].collisionMode = dataInputStream.readByte();
                ++m;
            }
        } catch (Exception ex) {
            Draw.handleException(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
        }
    }



    public void loadEnemyDefs(String path) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            MonsterRecord[] monsters = enemyDefs = new MonsterRecord[count];
            int m = 0;
            while (m < count) {
                monsters[m] = new MonsterRecord();
                monsters[m].id = dataInputStream.readShort();
                monsters[m].name = dataInputStream.readUTF();
                monsters[m].spritePath = dataInputStream.readUTF();
                monsters[m].imageNames = StringSplitter.split(dataInputStream.readUTF(), ';');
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
                monsters[m].dropTableId = dataInputStream.readByte();
                monsters[m].aiType = dataInputStream.readByte();
                monsters[m].imageId = dataInputStream.readByte();
                monsters[m].scale = dataInputStream.readByte();
                // groups "key,value|k0,v0,k1,v1,..." separated by ';'
                String[] groups = StringSplitter.split(dataInputStream.readUTF(), ';');
                monsters[m].hpThresholds = new byte[groups.length];
                monsters[m].skillRates = new byte[groups.length];
                byte[][] pairData = new byte[groups.length][];
                int group = 0;
                while (group < groups.length) {
                    String[] parts = StringSplitter.split(groups[group], '|');
                    // "50,30|1,60,2,40" gives threshold 50, rate 30, and skills 1 and 2 with
                    // weights 60 and 40.
                    monsters[m].hpThresholds[group] = this.parseByteArray(parts[0])[0];
                    monsters[m].skillRates[group] = this.parseByteArray(parts[0])[1];
                    pairData[group] = this.parseByteArray(parts[1]);
                    ++group;
                }
                // The pair count of every group comes from group 0.
                monsters[m].skillIds = new byte[groups.length][pairData[0].length / 2];
                monsters[m].skillWeights = new byte[groups.length][pairData[0].length / 2];
                int row = 0;
                while (row < monsters[m].skillIds.length) {
                    int pair = 0;
                    while (pair < monsters[m].skillIds[row].length) {
                        monsters[m].skillIds[row][pair] = pairData[row][pair * 2];
                        monsters[m].skillWeights[row][pair] = pairData[row][pair * 2 + 1];
                        ++pair;
                    }
                    ++row;
                }
                monsters[m].escapeRate = dataInputStream.readByte();
                if (dataInputStream.readByte() == 0) {
                    monsters[m].isBoss = false;
                } else {
                    monsters[m].isBoss = true;
                }
                ++m;
            }
        } catch (Exception ex) {
            Draw.handleException(ex);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception closeEx) {
                Draw.handleException(closeEx);
            }
        }
    }



    public void loadSkillDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream resourceStream = null;
        try {
            // getResourceAsStream gives null for a missing resource. The first read then throws,
            // and the catch below absorbs it, leaving skillDefs unchanged.
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(resourceStream);

            int listLength = dataIn.readInt();
            skillDefs = new EquipDef[listLength];

            for (int i = 0; i < listLength; ++i) {
                skillDefs[i] = new EquipDef();

                EquipDef skill = skillDefs[i];
                skill.id = dataIn.readShort();
                skill.name = dataIn.readUTF();
                skill.description = dataIn.readUTF();

                String attributeCodes = dataIn.readUTF();
                skill.attributes = StringSplitter.split(attributeCodes, ';');

                skill.type = dataIn.readByte();
                skill.subType = dataIn.readByte();
                skill.attack = dataIn.readShort();
                skill.defense = dataIn.readShort();
                skill.attackBuffPercent = dataIn.readByte();
                skill.defenseBuffPercent = dataIn.readByte();
                skill.agilityBuffPercent = dataIn.readByte();
                skill.spiritBuffPercent = dataIn.readByte();
                byte flag = dataIn.readByte();
                // Flags here are true only for 1, whereas the goods and equipment loaders take any
                // non-zero byte.
                if (flag == 1) skill.curesPoison = true;
                else skill.curesPoison = false;
                flag = dataIn.readByte();
                if (flag == 1) skill.curesSeal = true;
                else skill.curesSeal = false;
                flag = dataIn.readByte();
                if (flag == 1) skill.revives = true;
                else skill.revives = false;
                flag = dataIn.readByte();
                if (flag == 1) skill.canEquip = true;
                else skill.canEquip = false;
                skill.heal = dataIn.readShort();
                skill.mpCost = dataIn.readShort();
                skill.healPercent = dataIn.readShort();
                skill.agilityBonus = dataIn.readShort();
                skill.kind = dataIn.readByte();
                skill.equipSlot = dataIn.readByte();
                skill.price = dataIn.readInt();
                skill.iconIndex = dataIn.readByte();
                skill.animationId = dataIn.readByte();
                skill.soundId = dataIn.readByte();
                byte uniqueFlag = dataIn.readByte();
                if (uniqueFlag == 0) skill.isUnique = false;
                else skill.isUnique = true;
                skill.requiredLevel = dataIn.readByte();
                skill.buffTurns = dataIn.readShort();
                skill.effectType = dataIn.readByte();
                // trailing string of each record is skipped
                dataIn.readUTF();

            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }



    public void loadGoodsDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(resourceStream);

            int listLength = dataIn.readInt();
            goodsDefs = new ObjectDef[listLength];

            for (int i = 0; i < listLength; ++i) {
                goodsDefs[i] = new ObjectDef();

                ObjectDef goods = goodsDefs[i];
                goods.id = dataIn.readShort();
                goods.name = dataIn.readUTF();
                goods.type = dataIn.readByte();
                goods.cost = dataIn.readShort();
                String effectCodes = dataIn.readUTF();
                String[] effectParts = StringSplitter.split(effectCodes, ';');
                // statGains holds one byte per ';' part of the effect string.
                goods.statGains = new byte[effectParts.length];
                for (int j = 0; j < effectParts.length; j++) {
                    goods.statGains[j] = Byte.parseByte(effectParts[j]);
                }
                goods.heal = dataIn.readShort();
                goods.healPercent = dataIn.readShort();
                goods.mpRestore = dataIn.readShort();
                goods.targetType = dataIn.readByte();
                goods.mpPercent = dataIn.readShort();
                goods.animationId = dataIn.readByte();
                goods.soundId = dataIn.readByte();
                goods.hitCount = dataIn.readByte();
                goods.level = dataIn.readByte();
                goods.element = dataIn.readByte();
                byte flag = dataIn.readByte();
                if (flag == 0) goods.curesPoison = false;
                else goods.curesPoison = true;
                flag = dataIn.readByte();
                if (flag == 0) goods.curesSeal = false;
                else goods.curesSeal = true;
                flag = dataIn.readByte();
                if (flag == 0) goods.revives = false;
                else goods.revives = true;
                flag = dataIn.readByte();
                if (flag == 0) goods.usableOnMap = false;
                else goods.usableOnMap = true;
                // any nonzero byte marks goods that can be used only outside battle
                flag = dataIn.readByte();
                if (flag == 0) goods.fieldOnly = false;
                else goods.fieldOnly = true;
                goods.iconIndex = dataIn.readByte();
                goods.description = dataIn.readUTF();

            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }



    public void loadEquipDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(resourceStream);

            int listLength = dataIn.readInt();
            equipDefs = new Item2[listLength];

            for (int i = 0; i < listLength; ++i) {
                equipDefs[i] = new Item2();

                Item2 equipment = equipDefs[i];
                equipment.id = dataIn.readShort();
                equipment.name = dataIn.readUTF();
                equipment.type = dataIn.readByte();
                equipment.subType = dataIn.readByte();
                equipment.price = dataIn.readInt();

                String effectCodes = dataIn.readUTF();
                String[] effectParts = StringSplitter.split(effectCodes, ';');
                // effectIds holds one byte per ';' part.
                equipment.effectIds = new byte[effectParts.length];
                for (int j = 0; j < effectParts.length; j++)
                    equipment.effectIds[j] = Byte.parseByte(effectParts[j]);

                byte flag = dataIn.readByte();
                if (flag == 0) equipment.isStackable = false;
                else equipment.isStackable = true;
                equipment.maxStack = dataIn.readShort();
                equipment.level = dataIn.readByte();
                equipment.hp = dataIn.readShort();
                equipment.mp = dataIn.readShort();
                equipment.attack = dataIn.readShort();
                equipment.defense = dataIn.readShort();
                equipment.magicAttack = dataIn.readShort();
                equipment.magicDefense = dataIn.readShort();
                equipment.speed = dataIn.readShort();
                equipment.luck = dataIn.readShort();
                equipment.hitRate = dataIn.readByte();
                equipment.dodgeRate = dataIn.readByte();
                equipment.critRate = dataIn.readByte();
                equipment.iconId = dataIn.readByte();
                equipment.animationId = dataIn.readByte();
                equipment.soundId = dataIn.readByte();
                equipment.equipSlot = dataIn.readByte();
                equipment.description = dataIn.readUTF();

            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }



    public void loadDropDefs(String filename) {
        DataInputStream dataInputStream = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataInputStream = new DataInputStream(resourceStream);

            int rewardCount = dataInputStream.readInt();
            dropDefs = new MapDef[rewardCount];

            for (int i = 0; i < rewardCount; ++i) {
                dropDefs[i] = new MapDef();
                MapDef reward = dropDefs[i];

                reward.id = dataInputStream.readShort();
                reward.money = dataInputStream.readInt();
                reward.moneyRange = dataInputStream.readByte();
                reward.exp = dataInputStream.readShort();
                reward.expRange = dataInputStream.readByte();

                String encodedString = dataInputStream.readUTF();
                // Row 0 becomes the ids and row 1 the percent chances. A result with fewer than two rows
                // throws ArrayIndexOutOfBoundsException and ends loading.
                short[][] idsAndValues = this.parseShortMatrix(encodedString);
                reward.itemDropIds = idsAndValues[0];
                reward.itemDropRates = idsAndValues[1];

                encodedString = dataInputStream.readUTF();
                idsAndValues = this.parseShortMatrix(encodedString);
                reward.equipDropIds = idsAndValues[0];
                reward.equipDropRates = idsAndValues[1];
            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }



    public void loadQuestDefs(String filename) {
        try {
            InputStream resourceStream = this.getClass().getResourceAsStream(filename);
            DataInputStream dataIn = new DataInputStream(resourceStream);
            int listLength = dataIn.readInt();
            questDefs = new Item[listLength];
            for (int i = 0; i < listLength; ++i) {
                questDefs[i] = new Item();
                Item quest = questDefs[i];
                quest.id = dataIn.readShort();
                quest.name = dataIn.readUTF();
                quest.description = dataIn.readUTF();
                byte masterFlag = dataIn.readByte();
                if (masterFlag == 0) quest.isMaster = false;
                else quest.isMaster = true;
                quest.type = dataIn.readByte();
                String encodedString = dataIn.readUTF();
                // Same two-row split as the drop-table loader: row 0 holds ids and row 1 holds
                // counts, for requirements, rewards and targets alike.
                short[][] idsAndValues = this.parseShortMatrix(encodedString);
                quest.requiredIds = idsAndValues[0];
                quest.requiredCounts = idsAndValues[1];
                quest.startNpcId = dataIn.readShort();
                quest.finishNpcId = dataIn.readShort();
                encodedString = dataIn.readUTF();
                idsAndValues = this.parseShortMatrix(encodedString);
                quest.rewardIds = idsAndValues[0];
                quest.rewardCounts = idsAndValues[1];
                encodedString = dataIn.readUTF();
                idsAndValues = this.parseShortMatrix(encodedString);
                quest.targetIds = idsAndValues[0];
                quest.targetCounts = idsAndValues[1];
                quest.finishText = dataIn.readUTF();
            }
            // The streams are closed only when every record was read.
            dataIn.close();
            resourceStream.close();
        } catch (Exception e) {
            Draw.handleException(e);
        }
    }



    public void loadCultivationDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(resourceStream);

            int listLength = dataIn.readInt();
            cultivationDefs = new QuestSlot[listLength];

            for (int i = 0; i < listLength; ++i) {
                cultivationDefs[i] = new QuestSlot();
                QuestSlot tier = cultivationDefs[i];

                // Tiers are read in file order; describeStats indexes this array by position, not
                // by id.
                tier.id = dataIn.readShort();
                tier.name = dataIn.readUTF();
                tier.maxHpBonus = dataIn.readShort();
                tier.maxMpBonus = dataIn.readShort();
                tier.attackBonus = dataIn.readShort();
                tier.defenseBonus = dataIn.readShort();
                tier.magicAttackBonus = dataIn.readShort();
                tier.magicDefenseBonus = dataIn.readShort();
                tier.critBonus = dataIn.readByte();
                tier.dodgeBonus = dataIn.readByte();
                tier.reward = dataIn.readShort();
                tier.description = dataIn.readUTF();
            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }



    public static UnitData findRoleDef(int id) {
        // Linear search by id that returns null when the id is absent; the table must already be
        // loaded. The finders below work the same way.
        for (int i = 0; i < roleDefs.length; i++) {
            if (roleDefs[i].baseId == id) return roleDefs[i];
        }
        return null;
    }



    public static ItemRecord findNpcDef(int id) {
        for (int i = 0; i < npcDefs.length; i++) {
            if (npcDefs[i].id == id) return npcDefs[i];
        }
        return null;
    }



    public static MonsterRecord findEnemyDef(int id) {
        for (int i = 0; i < enemyDefs.length; i++) {
            if (enemyDefs[i].id == id) return enemyDefs[i];
        }
        return null;
    }



    public static EquipDef findSkillDef(int id) {
        for (int i = 0; i < skillDefs.length; i++) {
            if (skillDefs[i].id == id) return skillDefs[i];
        }
        return null;
    }



    public static ObjectDef findGoodsDef(int id) {
        for (int i = 0; i < goodsDefs.length; i++) {
            if (goodsDefs[i].id == id) return goodsDefs[i];
        }
        return null;
    }



    public static Item2 findEquipDef(int id) {
        for (int i = 0; i < equipDefs.length; i++) {
            if (equipDefs[i].id == id) return equipDefs[i];
        }
        return null;
    }



    public static MapDef findDropDef(int id) {
        for (int i = 0; i < dropDefs.length; i++) {
            if (dropDefs[i].id == id) return dropDefs[i];
        }
        return null;
    }



    public static Item findQuestDef(int id) {
        for (int i = 0; i < questDefs.length; i++) {
            if (questDefs[i].id == id) return questDefs[i];
        }
        return null;
    }



    public void setMemberEquipment(int playerId, int slot, int itemId) {
        // Invalid slots and unknown members are ignored; an unknown item id passes null to
        // setSlot.
        if (slot < 0 || slot >= Player.SLOT_COUNT) return;
        Player member = findPartyMember(playerId);
        if (member == null) return;
        Item2 equipment = findEquipDef(itemId);
        member.setSlot(slot, equipment);
    }



    public void equipMember(int playerId, int itemId) {
        Player member = findPartyMember(playerId);
        if (member == null) return;
        // As in setMemberEquipment, an unknown itemId passes null to setAbility.
        Item2 equipment = findEquipDef(itemId);
        member.equipInSlot(equipment);
    }



    public void setPlayerName(int playerId, String playerName) {
        // Renames the shared role definition, which saveGame stores and loadGame restores;
        // loadDataFiles resets it.
        UnitData role = findRoleDef(playerId);
        if (role != null)
            role.name = playerName;
    }



    public Item2 addEquipment(int id, int count) {
        // Unknown ids are ignored and return null; count is passed on as given, negative values
        // included.
        Item2 equipment = findEquipDef(id);
        if (equipment != null)
            playerStats.addEquipment(equipment, count);
        return equipment;
    }



    /**
     * Totals the count held in the bag (playerStats) plus the count worn by each member of
     * partyMembers. Every element of that list must be a Player, or the cast throws
     * ClassCastException. Returns 0 for an unknown id.
     */
    public int countEquipment(int id) {
        Item2 equipment = findEquipDef(id);
        if (equipment == null) return 0;
        int count = 0;
        count += playerStats.getItemCount(equipment);
        for (int i = 0; i < partyMembers.size(); i++)
            count += ((Player) partyMembers.elementAt(i)).countEquipped(equipment);
        return count;
    }



    public ObjectDef addGoods(int id, int count) {
        // Same as addEquipment, for the goods table.
        ObjectDef goods = findGoodsDef(id);
        if (goods != null)
            playerStats.addGoods(goods, count);
        return goods;
    }



    /**
     * Only the bag (playerStats) is counted here, not the party.
     */
    public int countGoods(int id) {
        ObjectDef goods = findGoodsDef(id);
        if (goods == null) return 0;
        return playerStats.getGoodsCount(goods);
    }



    public void removeGoods(int entryId) {
        // Script command 86 passes its argument straight through.
        playerStats.removeGoods(entryId);
    }



    public ActorSlot getTaskEntry(int questId) {
        // Unknown quests give null; otherwise the entry is found or created.
        Item quest = findQuestDef(questId);
        if (quest == null) return null;
        return getOrCreateTaskEntry(quest);
    }



    /**
     * Matching is by quest id, so asking twice for the same quest returns the same ActorSlot and
     * never adds a duplicate.
     */
    public ActorSlot getOrCreateTaskEntry(Item quest) {
        ActorSlot task = null;
        for (int i = 0; i < activeQuests.size(); i++) {
            task = (ActorSlot) activeQuests.elementAt(i);
            if (task.quest.id == quest.id) return task;
        }
        task = new ActorSlot(quest);
        // non-master quests are inserted after the last master quest
        int insertIndex = 0;
        // insertIndex ends as one past the index of the last master quest, or 0 when there is
        // none. Example: list [M, M, N] gives insertIndex 2, so a new non-master goes to index 2,
        // ahead of the older non-master.
        for (int i = 0; i < activeQuests.size(); i++)
            if (((ActorSlot) activeQuests.elementAt(i)).quest.isMaster) insertIndex = i + 1;
        System.err.println("bMaster:" + task.quest.isMaster);
        System.err.println("taskSign:" + insertIndex);
        if (task.quest.isMaster) activeQuests.insertElementAt(task, 0);
        else activeQuests.insertElementAt(task, insertIndex);
        return task;
    }


    /**
     * Adds the offered quest to activeQuests (once) and marks it accepted.
     */
    public void acceptTask(Item quest) {
        getOrCreateTaskEntry(quest).state = 1;
    }



    public void updateQuest(int id, boolean show) {
        // Creates the entry if it is missing, then, when show is set, announces it and pauses the
        // script.
        ActorSlot entry = this.getTaskEntry(id);
        if (show && entry != null) {
            this.showBubble("更新任务：" + entry.quest.name, (byte)0, (byte)0, false);
            this.pauseScript();
        }
    }



    public ActorSlot removeQuestById(int questId) {
    	Item quest = findQuestDef(questId);
    	if (quest == null) {
    		return null;
    	}
    	return removeQuest(quest);
    }



    public ActorSlot removeQuest(Item quest) {
    	// Returns the removed entry, or null when the quest was not listed.
    	int n = 0;
    	while (n < activeQuests.size()) {
    		ActorSlot entry = (ActorSlot)activeQuests.elementAt(n);
    		if (entry.quest.id == quest.id) {
    			activeQuests.removeElementAt(n);
    			return entry;
    		}
    		n++;
    	}
    	return null;
    }



    public ActorSlot markQuestAccepted(int questId) {
        // Unlike acceptTask, this changes only an entry already in the list.
        ActorSlot entry = this.findQuestById(questId);
        if (entry != null) {
            entry.state = 1;
        }
        return entry;
    }



    public ActorSlot markQuestComplete(int id) {
        // State 2 marks completion; a quest not in the list stays absent.
        ActorSlot entry = this.findQuestById(id);
        if (entry != null) {
            entry.state = 2;
        }
        return entry;
    }



    public void completeQuest(int questId, boolean show) {
        // When show is set and the quest is listed, announces it and pauses the script.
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
        // -1 when the quest is not listed; the setters here store 1 on acceptance and 2 on
        // completion.
        ActorSlot entry = this.findQuestById(questId);
        if (entry == null) {
            return -1;
        }
        return entry.state;
    }



    public void clearSprites() {
        drawables.removeAllElements();
        allSprites.removeAllElements();
    }



    public void addSprite(Sprite sprite) {
        // No duplicate check: a sprite added twice is updated and drawn twice.
        allSprites.addElement(sprite);
    }



    // 在场的队友
    public void joinParty(int roleId) {
        try {
            // Does nothing if a member with this roleId is already active, so a member is never
            // added twice.
            boolean found = false;
            int n = 0;
            while (n < partyMembers.size()) {
                if (((Player)partyMembers.elementAt(n)).roleId == roleId) {
                    found = true;
                    break;
                }
                n++;
            }
            if (!found) {
                // The member joins only the party list; no sprite is added for it.
                UnitData role = GameCanvas.findRoleDef(roleId);
                if (role == null) {
                    // An unknown roleId is an error, not a silent skip.
                    throw new Exception("No Such SortID: " + roleId);
                }
                Player member = null;
                boolean fromBench = false;
                // A member benched by leaveParty is taken back from benchedMembers, so the same
                // Player object returns. A new Player is built only when none is found.
                if (!benchedMembers.isEmpty()) {
                	int i = 0;
                	while (i < benchedMembers.size()) {
                		Player candidate = (Player)benchedMembers.elementAt(i);
                		if (candidate.roleId == roleId) {
                			member = candidate;
                			benchedMembers.removeElementAt(i);
                			fromBench = true;
                			break;
                		}
                		i++;
                	}
                }
                if (!fromBench) {
                    member = new Player(role);
                }
                partyMembers.addElement(member);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }



    public void addPartyMember(Player member) {
        // Adds the member unless one with the same roleId is already in the party.
        boolean found = false;
        int n = 0;
        while (n < partyMembers.size()) {
            if (((Player)partyMembers.elementAt(n)).roleId == member.roleId) {
                found = true;
                break;
            }
            ++n;
        }
        if (!found) {
            partyMembers.addElement(member);
        }
    }


    /**
     * Hands any Throwable on unchanged: unchecked ones are thrown as they are, a checked one is
     * wrapped in a RuntimeException that carries its text.
     */
    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }



    public void leaveParty(int roleId) {
        boolean found = false;
        int n = 0;
        while (n < partyMembers.size()) {
            if (((Player)partyMembers.elementAt(n)).roleId == roleId) {
                found = true;
                break;
            }
            ++n;
        }
        if (found) {
            Player member = (Player)partyMembers.elementAt(n);
            // Every worn item goes back to the bag; the loop uses the leader's slot count.
            int i = 0;
            while (i < player.equipSlots.length) {
                if (member.equipSlots[i] != null) {
                    playerStats.addEquipment(member.equipSlots[i], 1);
                    member.setSlot(i, null);
                }
                ++i;
            }
            // The member moves to benchedMembers, where joinParty looks first when it rejoins.
            benchedMembers.addElement(member);
            partyMembers.removeElementAt(n);
        }
    }



    public Monster findNpcById(int npcId) {
        // Negative ids give null and 0 the player. Otherwise the newest sprite with the id wins,
        // because the search runs from the end.
        if (npcId < 0) {
            return null;
        }
        if (npcId == 0) {
            return player;
        }
        Sprite sprite;
        int i = allSprites.size() - 1;
        while (i >= 0) {
            sprite = (Sprite)allSprites.elementAt(i);
            if (sprite != null && sprite instanceof Monster && ((Monster)sprite).id == npcId) {
                return (Monster)sprite;
            }
            --i;
        }
        System.out.println("No Such Npc: " + npcId);
        return null;
    }



    public boolean addNpcBySort(int npcId, int sortId, byte dir, int x, int y, String speech) {
        try {
            // An unknown sort id becomes a RuntimeException through rethrow.
            ItemRecord record = GameCanvas.findNpcDef(sortId);
            if (record == null) {
                throw new Exception("No Such SortID: " + sortId);
            }
            return this.addNpc(npcId, record, dir, x, y, speech);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }



    public boolean addNpc(int npcId, ItemRecord record, byte dir, int x, int y, String speech) {
    	// Returns whether the new monster was placed; addNpcOrPause pauses the script when it was
    	// not.
    	Monster npc = new Monster(npcId, record, x, y, dir);
        this.setSpeech(npc, speech);
        this.addSprite(npc);
        return npc.placed;
    }



    public void showDialog(String text, byte style) {
        // A full-screen bubble (align 1) with the given style.
        this.showBubble(text, (byte)1, style, false);
    }



    public void showBubble(String text, byte align, byte style, boolean withIcon) {
        this.queueBubble(text, align, style, withIcon, false);
    }



    public void queueBubble(String text, byte align, byte style, boolean withIcon, boolean autoTurn) {
    	BattlePanel panel = new BattlePanel(text, 220, GameEngine.font, bubbleStyle, align);
        // Style 0 grows to at most five lines and then scrolls, style 2 grows to 310 px, and style
        // 1 uses a fixed 270-px view. Three lines in a 16-px font give a 48-px view in style 0.
        if (style == 0) {
            int maxLines = 5;
            if (panel.lineCount() <= maxLines) {
                panel.setView(GameEngine.font.getHeight() * panel.lineCount(), GameEngine.font.getHeight(), 0);
            } else {
                panel.setView(GameEngine.font.getHeight() * maxLines, GameEngine.font.getHeight(), 2);
            }
        } else if (style == 2) {
            if (GameEngine.font.getHeight() * panel.lineCount() > 310) {
                panel.setView(310, GameEngine.font.getHeight(), 2);
            } else {
                panel.setView(GameEngine.font.getHeight() * panel.lineCount(), GameEngine.font.getHeight(), 0);
            }
        } else if (style == 1) {
            panel.setView(270, GameEngine.font.getHeight(), 2);
        }
        // The first bubble shows at once; later ones wait in order with their flags.
        if (this.currentDialog == null) {
            this.currentDialog = panel;
            this.dialogStyle = style;
            this.hasIcon = withIcon;
            this.autoAdvance = autoTurn;
            if (this.autoAdvance) {
                this.currentDialog.setAdvanceMode(2);
            }
        } else {
            this.dialogQueue.addElement(panel);
            this.dialogFlagQueue.addElement(new Byte(style));
            this.dialogFlagQueue.addElement(new Boolean(withIcon));
            this.dialogFlagQueue.addElement(new Boolean(autoTurn));
        }
        // bubbleReturnState holds the state to return to once the last bubble closes. It is saved
        // only when not already in the text box, so a second bubble queued on top does not
        // overwrite it with 9.
        if (sceneState != STATE_TEXT_BOX) {
            bubbleReturnState = sceneState;
        }
        sceneState = STATE_TEXT_BOX;
    }



    public void advanceText() {
        if (this.textPager == null || !GameCanvas.isKeyConfirm() && !GameCanvas.isKeyDown()) {
            return;
        }
        // The first key completes the reveal; the next one shows the following two lines.
        if (!this.revealDone) {
            this.revealDone = true;
            return;
        }
        this.pageFirstLine += 2;
        // After the last page the portrait closes and the world resumes.
        if (this.pageFirstLine >= this.textPager.lineCount()) {
            this.portrait = null;
            this.textPager.reset();
            GameEngine.resetKeys();
            this.savedState = sceneState;
            sceneState = STATE_WORLD;
            this.resumeScript();
        } else {
            this.loadTextPage();
        }
    }



    public void loadTextPage() {
        this.pageCharTotal = 0;
        int i = 0;
        while (i < 2) {
            if (this.pageFirstLine + i >= this.textPager.lineCount()) {
                this.pageCharCounts[i] = 0;
            } else {
                // A line's character count is its pixel width divided by charWidth, which the
                // reveal steps through.
                this.pageCharCounts[i] = this.textPager.lineWidth(this.pageFirstLine + i) / this.charWidth;
            }
            this.pageCharTotal += this.pageCharCounts[i];
            ++i;
        }
        this.cursorCol = 0;
        this.revealDone = false;
    }



    public void dismissDialog() {
        if (this.currentDialog == null) {
            return;
        }
        boolean close = false;
        if (this.hasIcon) {
            // With an icon, only the 0 key closes the bubble. Without one, the back soft key or
            // fire/5 (isKeyConfirm) closes it.
            if (GameEngine.isKeyPressed(GameEngine.KEY_NUM0, true)) {
                close = true;
            }
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_SOFT_BACK, true) || GameCanvas.isKeyConfirm()) {
            close = true;
        }
        if (close) {
            this.currentDialog = null;
            if (this.dialogQueue.isEmpty()) {
                this.savedState = sceneState;
                sceneState = this.bubbleReturnState;
                this.resumeScript();
            } else {
                // The next bubble and its three flags are taken in the order queueBubble stored
                // them.
                this.currentDialog = (BattlePanel)this.dialogQueue.firstElement();
                this.dialogQueue.removeElementAt(0);
                this.dialogStyle = (Byte)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                this.hasIcon = (Boolean)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                this.autoAdvance = (Boolean)this.dialogFlagQueue.firstElement();
                this.dialogFlagQueue.removeElementAt(0);
                if (this.autoAdvance) {
                    this.currentDialog.setAdvanceMode(2);
                }
            }
        }
    }



    public Animation loadAnimation(String dir, String animName, String[] imageNames) {
        // Builds paths from dir: actionPath, "face" and {"biaoqing"} give /action/face.a2 with the
        // frame image /action/biaoqing.png.
        String animPath = dir + animName + ".a2";
        String[] frameNames = new String[imageNames.length];
        int i = 0;
        while (i < frameNames.length) {
        	frameNames[i] = dir + imageNames[i] + GameCanvas.imageExt;
            ++i;
        }
        return Animation.load(animPath, frameNames);
    }



    public void startCountdown(int frames) {
        // Starts state 11; advanceCountdown returns to the world once frames frames have passed.
        GameEngine.resetKeys();
        elapsedFrames = 0;
        countdownFrames = frames;
        sceneState = 11;
    }



    //map text
    public void setCellText(int x, int y, String text) {
    	Integer key = new Integer(y * gameMap.width + x);
        if (text == null) {
            this.cellText.remove(key);
            return;
        }
        if (text.length() == 0) {
            this.cellText.remove(key);
            return;
        }
        this.cellText.put(key, text);
    }



    public void fillCellText(int startX, int startY, int endX, int endY, String text) {
        int x = startX;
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
        npc.script = line;
    }



    public void setNpcAnim(int npcId, int iconId) {
        Monster npc = this.findNpcById(npcId);
        if (npc != null) {
            npc.iconId = iconId;
        }
    }



    public void setTileRecorded(int x, int y, boolean solid, boolean record) {
        if (gameMap != null) {
            gameMap.setTileFlag(x, y, solid);
            if (record) {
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
        this.nextScriptPath = name;
        if (this.nextScriptPath != null && this.nextScriptPath.indexOf(".s") < 0) {
            this.nextScriptPath = this.nextScriptPath + ".s";
        }
    }



    public boolean pauseScript() {
    	if (scriptRunner != null) {
    		pausedState = sceneState;
    		scriptRunner.pause();
    		System.out.println("Script Pause: " + pausedState);
    		return true;
    	}
    	return false;
    }



    public boolean resumeScript() {
        System.out.println("Script Continue: " + savedState + " - " + pausedState);
        if (scriptRunner != null && scriptMode == SCRIPT_PHASE_RUN && savedState == pausedState) {
            scriptRunner.resume();
            return true;
        }
        return false;
    }



    public boolean stepScript() {
    	if (scriptRunner != null) {
    		scriptRunner.stop();
    		return true;
    	}
        return false;
    }



    public void loadChapter(String chapter) {
        GameEngine.resetKeys();
        clearEffects();
        this.clearMessages();
        this.hideTextBox();
        this.setPendingScript(null);
        this.setPendingEvent(null);
        this.cursorTarget = null;
        Audio.resetWeather((byte)0);
        this.setTint(0, 65);
        this.caption = chapter;
        this.clearSprites();
        player.controlled = false;
        this.addSprite(player);
        encounters.removeAllElements();
        this.cellText.clear();
        lastTileX = lastTileY = -1;
        this.flyAllowed = true;
        this.needsRelayout = true;
        this.battleEnabled = true;
        eventList.removeAllElements();
        this.actionIndex = 0;
        GameEngine.resetKeys();
        player.clearPath();
        this.chapterScript = this.currentScript;
        String tip = tipTexts[Draw.random(0, tipTexts.length)];
        this.wrappedLines = GameEngine.font.wrap(tip, 220);
        sceneState = 4;
    }



    public void restoreSavedPosition() {
        GameEngine.resetKeys();
        // A restored position comes with its camera; only a new placement snaps the camera.
        boolean restored = this.loadedFromSave || this.hasSavedPosition;
        if (this.loadedFromSave) {
            this.loadedFromSave = false;
            player.setFacing(this.loadedDirection);
            player.setPos(this.loadedPlayerX, this.loadedPlayerY);
            cameraY = loadedCameraY;
            cameraX = loadedCameraX;
        }
        if (this.hasSavedPosition) {
            this.hasSavedPosition = false;
            player.setFacing(this.savedDirection);
            player.setPos(this.savedPlayerX, this.savedPlayerY);
            cameraX = this.savedCameraX;
            cameraY = this.savedCameraY;
        }
        player.setControlled(true);
        player.setWalking(false);
        if (!restored) {
            this.updateCamera(player, true);
        }
        this.captionTicks = 0;
        this.refreshVisibleSprites();
        sceneState = STATE_WORLD;
    }



    public void loadMap(String file) {
		if (null == gameMap) {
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
        if (!this.addNpcBySort(npcId, sortId, dir, x, y, speech)) {
            this.pauseScript();
        }
    }



    public void startMoveTo(int targetX, int targetY, int speedX, int speedY, boolean store) {
        this.panMode = 0;
        this.moveTargetX = targetX;
        this.moveTargetY = targetY;
        this.stepX = speedX;
        this.stepY = speedY;
        // Saving the cursor lets a later startMoveFromPrev move back to this point.
        if (store) {
            this.prevCursorX = this.curX;
            this.prevCursorY = this.curY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }



    public void startMoveSpeed(int speedX, int speedY, int frames, boolean store) {
        this.panMode = 1;
        this.stepX = speedX;
        this.stepY = speedY;
        this.moveFrames = frames;
        this.moveFrame = 0;
        if (store) {
            this.prevCursorX = this.curX;
            this.prevCursorY = this.curY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }



    public void startMoveFromPrev(int speedX, int speedY, boolean store) {
        this.panMode = 0;
        // The target is read from prev before store may overwrite prev with the current cursor.
        // Swapping these steps would target the current cursor instead.
        this.moveTargetX = this.prevCursorX;
        this.moveTargetY = this.prevCursorY;
        this.stepX = speedX;
        this.stepY = speedY;
        if (store) {
            this.prevCursorX = this.curX;
            this.prevCursorY = this.curY;
        }
        this.cursorTarget = null;
        sceneState = 6;
        this.pauseScript();
    }



    public void showPortrait(String speaker, String text, int unused, int portraitId) {
        // Stored but never read.
        this.defensePower = unused;
        this.faceLeft = false;
        if (portraitId != 0) {
        	Image[] headImages;
            if (portraitId > 0) {
                this.faceLeft = true;
            }
            portraitId = Math.abs(portraitId);
            headImages = new Image[2];
            headImages[0] = this.assetLoader.loadImage("/head_" + portraitId + GameCanvas.imageExt);
            headImages[1] = this.assetLoader.loadImage("/head_" + portraitId + "y" + GameCanvas.imageExt);
            this.portrait = Animation.load(this.assetLoader.loadBytes("/head_" + portraitId + ".a2"), headImages);
        }
        this.speakerName = speaker;
        this.portraitTextWidth = 220;
        if (this.portraitTextWidth % GameEngine.font.charWidth() != 0) {
        	int chars = this.portraitTextWidth / GameEngine.font.charWidth();
        	this.portraitTextWidth = chars * GameEngine.font.charWidth();
        }
        if (this.textPager == null) {
            this.textPager = new TextPager(text, this.portraitTextWidth, GameEngine.font, captionStyle);
        } else {
            this.textPager.setText(text);
        }
        this.pageFirstLine = 0;
        this.blinkOn = false;
        this.blinkTimer = Draw.random(5, 15);
        this.blinkInterval = 0;
        this.blinkDuration = 0;
        this.charWidth = GameEngine.font.charWidth();
        this.loadTextPage();
        sceneState = 7;
        this.pauseScript();
    }



    public void showBubbleAndPause(String text, byte align, byte style, boolean withIcon, boolean autoTurn) {
        this.queueBubble(text, align, style, withIcon, autoTurn);
        this.pauseScript();
    }



    public void setCursor(int x, int y, boolean store) {
        this.cursorTarget = null;
        if (store) {
            this.prevCursorX = this.curX;
            this.prevCursorY = this.curY;
        }
        this.curX = x;
        this.curY = y;
        this.centerCamera(this.curX, this.curY);
        gameMap.setCamera(cameraX, cameraY);
    }



    public void moveToNpc(int id, boolean store) {
        this.centerOnNpc(this.findNpcById(id), store);
    }



    public void centerOnNpc(Monster npc, boolean store) {
        if (npc != null) {
            this.setCursor(npc.x + (npc.width >> 1), npc.y + (npc.height >> 1), store);
        }
    }



    public void startCountdownIfIdle(int frames) {
        if (sceneState != 11) {
            this.startCountdown(frames);
            this.pauseScript();
        }
    }



    public void setNpcDirection(int id, byte dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setFacing(dir);
        }
    }



    public void setNpcControlled(int id, boolean controlled) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
        	npc.controlled = controlled;
        }
    }



    public void placeNpc(int id, int x, int y, byte dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setPos(x, y);
            npc.setFacing(dir);
        }
    }



    public void placeNpcAt(int id, int anchorId, byte dir) {
        Monster anchor = this.findNpcById(anchorId);
        if (anchor != null) {
            this.placeNpc(id, anchor.x, anchor.y, dir);
        }
    }



    public void setNpcMove(int id, byte steps, byte facing, int speed) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setFacing(facing);
            npc.startMove(steps, true, speed);
        }
    }



    public void setNpcMovePacked(int id, int cell, int speed) {
        // cell packs steps and facing as steps * 4 + facing. For example, 9 gives 2 steps and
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



    public void setNpcAction(int id, byte action, int ticks) {
    	Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.startAction(action, ticks);
        }
    }



    public void setNpcPosition(int id, int x, int y, int dir) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setPosition(x, y, dir);
        }
    }



    public void setNpcBounds(int id, int rangeX, int rangeY, int pause) {
    	Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.setWanderArea(rangeX, rangeY, pause);
        }
    }



    public void setNpcActive(int id, boolean active) {
        this.toggleNpc(id, active);
        this.pauseScript();
    }


    /**
     * Shows or hides NPC id (a hidden NPC is neither drawn nor moved nor in the way). The script
     * that asked waits out a short countdown before it goes on.
     */
    public void toggleNpc(int id, boolean active) {
        Monster npc = this.findNpcById(id);
        if (npc != null) {
            npc.hidden = !active;
            npc.inactive = !active;
            npc.solid = active;
        }
        this.startCountdown(10);
    }



    public void showChoice2(String prompt, String[] options, boolean cancelable) {
        this.showChoice(prompt, options, cancelable);
        this.pauseScript();
    }



    public void showSilverChange(int delta, boolean show) {
        String text;
        if (delta == 0) {
            return;
        }
        this.addSilver(delta);
        if (show) {
            if (delta < 0) {
                text = lossPrefix + Math.abs(delta) + silverLabel;
            } else {
                text = gainText + delta + silverLabel;
            }
            this.showBubble(text, (byte)0, (byte)0, false);
            this.pauseScript();
        }
    }


    public void addSilver(int delta) {
        playerStats.money += delta;
    }



	public void giveObject(int id, int count, boolean show) {
		ObjectDef def = addGoods(id, count);
		if (show && def != null) {
			String text;
			if (count < 0) {
				text = lossPrefix + def.name + " \u00d7 " + -count;
			} else {
				text = gainText + def.name + " \u00d7 " + count;
			}
			showBubble(text, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}



	public void showItemPanel(int id, int count, int action) {
		backImage1 = assetLoader.loadImage("/bj1" + imageExt);
		backImage2 = assetLoader.loadImage("/bj3" + imageExt);
		loadSpriteSet(action);
		int textWidth = 128;
		int viewHeight = 59;
		int lineHeight = GameEngine.font.getHeight() + 2;
		Item2 equipment = addEquipment(id, count);
		if (equipment == null) {
			return;
		}
		boxTitle = equipment.name;
		battlePanel = new BattlePanel(equipment.description, textWidth, GameEngine.font,
				BattleManager.pageTextStyle, (byte) 1);
		battlePanel.setView(viewHeight, lineHeight, 1);
		if (sceneState != 37) {
			panelReturnState = sceneState;
		}
		sceneState = 37;
		pauseScript();
	}


	/**
	 * Script command 122: adds goods id (item.tbd) to the stock of the next shop page a script
	 * opens, count pieces of it.
	 */
	public void addItemToShop(int id, int count) {
		gameMenu.addItemToShop(id, count);
	}



	public void loadSpriteSet(int index) {
		String[] names = { "shenqi", "y" };
		currentScene = loadAnimation(actionPath, "shenqi", names);
		menuX = index;
		animIndex = 0;
		// The index picks an action of the shared scene. A value outside currentScene.actions
		// throws, and animLimit comes from that action.
		animLimit = currentScene.actions[index].frameCount;
	}



	public void giveItem(int id, int count, boolean show) {
		Item2 equipment = addEquipment(id, count);
		if (show && equipment != null) {
			String text;
			if (count < 0) {
				text = lossPrefix + equipment.name + "  \u00d7 " + -count;
			} else {
				text = gainText + equipment.name + "  \u00d7 " + count;
			}
			showBubble(text, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}



	public void learnSkill(int id, int skillId, boolean show) {
		Player member = findPartyMember(id);
		if (member == null) {
			return;
		}
		EquipDef skill = findSkillDef(skillId);
		if (skill != null) {
			member.learnSkill(skill);
		}
		if (show && skill != null) {
			showBubble(member.profile.name + skillLearnPrefix + skill.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}



	public void forgetSkill(int id, int skillId, boolean show) {
		Player member = findPartyMember(id);
		if (member == null) {
			return;
		}
		EquipDef skill = findSkillDef(skillId);
		if (skill != null) {
			member.forgetSkill(skill);
		}
		if (show && skill != null) {
			showBubble(member.profile.name + removeSkillLabel + skill.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}



	public void setMemberLevel(int id, int level, boolean show, boolean refill) {
		Player member = findPartyMember(id);
		if (member == null) {
			return;
		}
		member.setLevel(level, refill);
		if (show) {
			showBubble(member.profile.name + levelUpText + level, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}



	public void addMemberExp(int id, int amount, boolean show) {
		Player member = findPartyMember(id);
		if (member == null) {
			return;
		}
		member.addExp(amount);
		if (show) {
			showBubble(member.profile.name + expGainText + amount, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}



	public void rebuildMember(int id, int tier) {
		Player member = findPartyMember(id);
		if (member == null) {
			return;
		}
		member.clearBonuses();
		member.setCultivation(tier);
		member.resetSpeed();
	}



	public void setFlyMode(boolean fly) {
		try {
			if (fly) {
				player.reset();
				String[] names = { "n_fei", "y" };
				player.loadAnimation("n_fei", names);
				player.finish();
				player.setFlying(true);
				player.mounted = true;
				player.locked = true;
				ScriptRunner.setVar("fly", 1);
			} else {
				player.reset();
				player
						.loadAnimation(roleDefs[0].label,
								roleDefs[0].frameNames);
				player.finish();
				player.setFlying(false);
				player.mounted = false;
				player.locked = false;
				ScriptRunner.setVar("fly", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void tickMembers() {
		// Every element is cast to Player, so anything else in partyMembers throws
		// ClassCastException.
		for (int i = 0; i < partyMembers.size(); i++) {
			((Player) partyMembers.elementAt(i)).restoreFull();
		}
	}



	public void setPendingEvent(String callback) {
		if (callback == null) {
			eventPending = false;
		} else {
			eventPending = true;
		}
		eventCallback = callback;
	}



	/**
	 * Opens menu page `page` (state 8). Unlike openMenuPageAlone, this passes false as showPage's
	 * second argument and leaves busy untouched.
	 */
	public void openMenuPage(byte page) {
		gameMenu.showPage(page, false);
		// The current state is saved before it is replaced by 8. Calling this while already in 8
		// saves 8 as the mode to return to.
		menuReturnState = sceneState;
		sceneState = 8;
		pauseScript();
	}



	public void openMenuPageAlone(byte page) {
		busy = true;
		gameMenu.showPage(page, true);
		menuReturnState = sceneState;
		sceneState = 8;
		pauseScript();
	}



	public void requestPause() {
		pauseScript();
	}



	public void setAutoMode(boolean mode) {
		autoMode = mode;
	}



	public void setDifficulty(byte level) {
		difficulty = level;
	}



	public void enterTemporaryMap(String name) {
		// The chapter's script name (chapterScript), player position, facing and camera are recorded
		// before loadMap replaces them. returnToSavedMap passes savedMapName to loadMap later.
		savedMapName = chapterScript;
		savedPlayerX = player.x;
		savedPlayerY = player.y;
		savedDirection = player.direction;
		savedCameraX = cameraX;
		savedCameraY = cameraY;
		inTemporaryMap = true;
		loadMap(name);
	}



	public void returnToSavedMap() {
		inTemporaryMap = false;
		hasSavedPosition = true;
		loadMap(savedMapName);
		try {
			if (ScriptRunner.getVar("fly") == 0) {
				setFlyMode(false);
			} else {
				setFlyMode(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private byte parseDirection(String s) {
		if (s == null) {
			return -1;
		}
		String lower = s.toLowerCase();
		if (lower.compareTo("u") == 0) {
			return 0;
		}
		if (lower.compareTo("d") == 0) {
			return 1;
		}
		if (lower.compareTo("l") == 0) {
			return 2;
		}
		if (lower.compareTo("r") == 0) {
			return 3;
		}
		if (lower.compareTo("ru") == 0) {
			return 4;
		}
		if (lower.compareTo("rd") == 0) {
			return 5;
		}
		if (lower.compareTo("ld") == 0) {
			return 6;
		}
		if (lower.compareTo("lu") == 0) {
			return 7;
		}
		return -1;
	}



	// Dispatches one script command by its numeric code.
	public int runCommand(String[] args, int code) {
		try {
			switch (code) {
			case 42:
				removeQuestById(Config.getInt(args, 0));
				break;
			case 68:
				joinParty(Config.getInt(args, 0));
				break;
			case 66:
				// Query commands (66, 67, 89, 90, 91, 111) return nothing directly. They write
				// their answer to the "lastvalue" script variable, where later script steps read it.
				ScriptRunner.setVar("lastvalue", countEquipment(Config.getInt(args, 0)));
				break;
			case 46:
				showPortrait(Config.getString(args, 0), Config.getString(args, 1), Config
						.getInt(args, 2), Config.getInt(args, 3));
				break;
			case 62:
				showPortrait(Config.getString(args, 0, 16), Config.getString(args, 1, 16),
						Config.getInt(args, 2), Config.getInt(args, 3));
				break;
			case 51:
				setNpcText(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 47:
				setCellText(Config.getInt(args, 0), Config.getInt(args, 1), Config.getString(
						args, 2));
				break;
			case 106:
				setPlayerName(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 98:
				setPendingEvent(Config.getString(args, 0));
				break;
			case 32:
				loadMap(Config.getString(args, 0));
				break;
			case 131:
				soundEnabled = Config.getBool(args, 0);
				break;
			case 100:
				break;
			case 102:
				stepScript();
				break;
			case 107:
				break;
			case 41:
				setCursor(Config.getInt(args, 0), Config.getInt(args, 1), Config
						.getBool(args, 2));
				break;
			case 40:
				startMoveFromPrev(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 36:
				setPlayerPos(Config.getInt(args, 0), Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)));
				break;
			case 103:
				placeNpcAt(Config.getInt(args, 0), Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)));
				break;
			case 104:
				beginBet(Config.getString(args, 0), (byte) Config.getInt(args, 1));
				break;
			case 95:
				playSong(Config.getString(args, 0));
				break;
			case 34:
				restoreSavedPosition();
				break;
			case 35:
				setScriptPath(Config.getString(args, 0));
				break;
			case 70:
				setNpcActive(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 111:
				ScriptRunner.setVar("lastvalue", 1);
				break;
			case 80:
				equipMember(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 113:
				startMoveTo(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config.getBool(args, 4));
				break;
			case 97:
				setTile(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 37:
				player.setFacing(parseDirection(Config.getString(args, 0)));
				break;
			case 96:
				showIntroByName(Config.getString(args, 0), Config.getInt(args, 1),
						parseDirection(Config.getString(args, 2)));
				break;
			case 65:
				showBubbleAndPause(Config.getString(args, 0), (byte) Config.getInt(args, 1), (byte) Config
						.getInt(args, 2), Config.getBool(args, 3), Config.getBool(
						args, 4));
				break;
			case 55:
				setFade(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 59:
				offerTask(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 45:
				inputLocked = Config.getBool(args, 0);
				break;
			case 67:
				ScriptRunner.setVar("lastvalue", countGoods(Config.getInt(args, 0)));
				break;
			case 101:
				Audio.startWeather((byte) Config.getInt(args, 0));
				break;
			case 86:
				removeGoods(Config.getInt(args, 0));
				break;
			case 89:
				ScriptRunner.setVar("lastvalue", getQuestState(Config.getInt(args, 0)));
				break;
			case 52:
				// The script argument is inverted before it is passed on, so true in argument 1
				// means the NPC is not under script control (its own AI runs).
				setNpcControlled(Config.getInt(args, 0), !Config.getBool(args, 1));
				break;
			case 127:
				setMemberCultivation(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 74:
				forgetSkill(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2));
				break;
			case 78:
				tickMembers();
				break;
			case 75:
				setMemberLevel(Config.getInt(args, 0), Config.getInt(args, 1), Config.getBool(
						args, 2), Config.getBool(args, 3));
				break;
			case 105:
				player.setFlying(Config.getBool(args, 0));
				break;
			case 94:
				hideTextBox();
				break;
			case 79:
				startBattleFromIds(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config.getString(args, 4),
						Config.getBool(args, 5), Config.getInt(args, 6));
				break;
			case 112:
				needsRelayout = Config.getBool(args, 0);
				break;
			case 38:
				addNpcOrPause(Config.getInt(args, 0), Config.getInt(args, 1),
						parseDirection(Config.getString(args, 2)), Config.getInt(
								args, 3), Config.getInt(args, 4), Config.getString(
								args, 5));
				break;
			case 72:
				giveObject(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 33:
				setPendingScript(Config.getString(args, 0));
				break;
			case 85:
				completeQuest(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 39:
				fillTiles(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3), Config
						.getBool(args, 4));
				break;
			case 120:
				openMenuPageAlone((byte) Config.getInt(args, 0));
				break;
			case 114:
				battleEnabled = Config.getBool(args, 0);
				break;
			case 48:
				setNpcPosition(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(
						args, 2), Config.getInt(args, 3));
				break;
			case 88:
				markQuestAccepted(Config.getInt(args, 0));
				break;
			case 117:
				// The old sizes are dropped first, so a count of zero or less leaves fadeVisibleIds null
				// rather than stale. With args {"3","10","20","30"} the result is [10, 20, 30].
				fadeVisibleIds = null;
				int count = Config.getInt(args, 0);
				if (count > 0) {
					fadeVisibleIds = new int[count];
					for (int k = 0; k < count; k++) {
						fadeVisibleIds[k] = Config.getInt(args, k + 1);
					}
				}
				break;
			case 49:
				setNpcDirection(Config.getInt(args, 0), parseDirection(Config.getString(args, 1)));
				break;
			case 83:
				flyAllowed = Config.getBool(args, 0);
				break;
			case 82:
				fillCellText(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getInt(args, 3), Config.getString(args, 4));
				break;
			case 123:
				setAutoMode(Config.getBool(args, 0));
				break;
			case 81:
				setNpcMovePacked(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 93:
				showOverlay(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 63:
				startSweep(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						(byte) Config.getInt(args, 3), (byte) Config
								.getInt(args, 4));
				break;
			case 87:
				showSilverChange(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 61:
				startFlash(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getInt(args, 3));
				break;
			case 73:
				learnSkill(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 69:
				leaveParty(Config.getInt(args, 0));
				break;
			case 126:
				addSpirit(Config.getInt(args, 0));
				break;
			case 64:
				startCountdownIfIdle(Config.getInt(args, 0));
				break;
			case 125:
				showBallPopup(Config.getInt(args, 0), Config.getString(args, 1));
				break;
			case 60:
				showDialog(Config.getString(args, 0, 16), (byte) Config.getInt(args, 1));
				break;
			case 90:
				ScriptRunner.setVar("lastvalue", playerStats.money);
				break;
			case 124:
				setDifficulty((byte) Config.getInt(args, 0));
				break;
			case 76:
				addMemberExp(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 115:
				enterTemporaryMap(Config.getString(args, 0));
				break;
			case 53:
				setNpcMove(Config.getInt(args, 0), (byte) Config.getInt(args, 1), parseDirection(Config
						.getString(args, 2)), Config.getInt(args, 3));
				break;
			case 116:
				returnToSavedMap();
				break;
			case 129:
				flying = Config.getBool(args, 0);
				break;
			case 130:
				pendingScript = Config.getString(args, 0);
				isLoading = true;
				break;
			case 71:
				giveItem(Config.getInt(args, 0), Config.getInt(args, 1),
						Config.getBool(args, 2));
				break;
			case 118:
				ScriptRunner.setVar(Config.getString(args, 0, 16), Config.getInt(args, 1));
				break;
			case 99:
				rebuildMember(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 109:
				openMenuPage((byte) Config.getInt(args, 0));
				break;
			case 57:
				setNpcAction(Config.getInt(args, 0), (byte) Config.getInt(args, 1),
						Config.getInt(args, 2));
				break;
			case 77:
				setFlyMode(Config.getBool(args, 0));
				break;
			case 56:
				selectTarget(Config.getInt(args, 0), Config.getBool(args, 1),
						Config.getBool(args, 2));
				break;
			case 58: {
				String prompt = Config.getString(args, 0);
				boolean cancelable = Config.getBool(args, 1);
				String[] options = new String[Config.getInt(args, 2)];
				for (int k = 0; k < options.length; k++) {
					options[k] = Config.getString(args, 3 + k);
				}
				showChoice2(prompt, options, cancelable);
				break;
			}
			case 91:
				ScriptRunner.setVar("lastvalue", getMemberLevel(Config.getInt(args, 0)));
				break;
			case 128:
				showItemPanel(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 84:
				moveToNpc(Config.getInt(args, 0), Config.getBool(args, 1));
				break;
			case 121:
				addEncounter(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2));
				break;
			case 122:
				addItemToShop(Config.getInt(args, 0), Config.getInt(args, 1));
				break;
			case 44:
				startShake(Config.getInt(args, 0), Config.getInt(args, 1),
						(byte) Config.getInt(args, 2));
				break;
			case 92:
				showTextBox(Config.getString(args, 0), (byte) Config.getInt(args, 1), Config.getInt(args, 2),
						(byte) Config.getInt(args, 3));
				break;
			case 108:
				clearEffects();
				refreshVisibleSprites();
				break;
			case 110:
				requestPause();
				break;
			case 43:
				startMoveSpeed(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						Config.getBool(args, 3));
				break;
			case 50:
				placeNpc(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2),
						parseDirection(Config.getString(args, 3)));
				break;
			case 54:
				setTile(Config.getInt(args, 0), Config.getInt(args, 1), Config.getInt(args, 2) != 0);
				break;
			case 119:
				loadChapter(Config.getString(args, 0));
				break;
			default:
				throw new Exception("No Method..0x" + Integer.toHexString(code));
			}
			return 0;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}



	public void addSpirit(int value) {
		if (playerStats.spirit >= 999) {
			showBubble("\u5143\u795e\u5df2\u6ee1", (byte) 0, (byte) 0, false);
		} else {
			playerStats.spirit += value;
		}
	}



	public void setMemberCultivation(int index, int tier, boolean show) {
		// The index goes straight into partyMembers. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		Player member = (Player) partyMembers.elementAt(index);
		member.setCultivation(tier);
		member.refreshStats();
		if (show) {
			showBubble(member.profile.name + "\n" + describeStats(tier), (byte) 0,
					(byte) 2, false);
			pauseScript();
		}
	}



    // Builds one colour-tagged line per non-zero stat bonus of cultivation tier cultivationDefs[index]
    public String describeStats(int index)
    {
        String text = "";
        if (cultivationDefs[index].maxHpBonus > 0)
        {
            text = text + "生命上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].maxHpBonus + "</c>\n";
        }
        else if (cultivationDefs[index].maxHpBonus < 0)
        {
            text = text + "生命上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].maxHpBonus + "</c>\n";
        }
        if (cultivationDefs[index].maxMpBonus > 0)
        {
            text = text + "真气上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].maxMpBonus + "</c>\n";
        }
        else if (cultivationDefs[index].maxMpBonus < 0)
        {
            text = text + "真气上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].maxMpBonus + "</c>\n";
        }
        if (cultivationDefs[index].attackBonus > 0)
        {
            text = text + "攻击上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].attackBonus + "</c>\n";
        }
        else if (cultivationDefs[index].attackBonus < 0)
        {
            text = text + "攻击上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].attackBonus + "</c>\n";
        }
        if (cultivationDefs[index].defenseBonus > 0)
        {
            text = text + "防御上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].defenseBonus + "</c>\n";
        }
        else if (cultivationDefs[index].defenseBonus < 0)
        {
            text = text + "防御上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].defenseBonus + "</c>\n";
        }
        if (cultivationDefs[index].magicAttackBonus > 0)
        {
            text = text + "魔攻上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].magicAttackBonus + "</c>\n";
        }
        else if (cultivationDefs[index].magicAttackBonus < 0)
        {
            text = text + "魔攻上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].magicAttackBonus + "</c>\n";
        }
        if (cultivationDefs[index].magicDefenseBonus > 0)
        {
            text = text + "魔防上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].magicDefenseBonus + "</c>\n";
        }
        else if (cultivationDefs[index].magicDefenseBonus < 0)
        {
            text = text + "魔防上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].magicDefenseBonus + "</c>\n";
        }
        if (cultivationDefs[index].critBonus > 0)
        {
            text = text + "暴击上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].critBonus + "</c>\n";
        }
        else if (cultivationDefs[index].critBonus < 0)
        {
            text = text + "暴击上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].critBonus + "</c>\n";
        }
        if (cultivationDefs[index].dodgeBonus > 0)
        {
            text = text + "闪避上限<c=06c81d,3c1500,1> + " + cultivationDefs[index].dodgeBonus + "</c>\n";
        }
        else if (cultivationDefs[index].dodgeBonus < 0)
        {
            text = text + "闪避上限<c=06c81d,3c1500,1> - " + -cultivationDefs[index].dodgeBonus + "</c>\n";
        }
        return text.substring(0, text.length() - 1);
    }



    public void playSong(String songName)
    {
        startSong(songName, true);
    }



    public void startSong(String songName, boolean loop)
    {
        currentSong = songName;
        // At volume 0 nothing plays, but the song name is still kept so
        // restartSong can start it later.
        if (volume > VOLUME_SILENT)
        {
            String path = "/mid/" + songName + ".mid";
            if (midiPlayer == null)
            {
                midiPlayer = new MidiPlayer(path, "audio/midi", loop);
            }
            else if (midiPlayer.resourcePath.compareTo(path) != 0)
            {
                midiPlayer.load(path, "audio/midi", loop);
            }
            midiPlayer.setVolume(volume);
            midiPlayer.play();
        }
    }



    public void restartSong()
    {
        if (currentSong != null)
        {
            playSong(currentSong);
        }
    }



    public void stopSong()
    {
        if (midiPlayer != null)
        {
            midiPlayer.close();
            midiPlayer = null;
        }
    }



    public void loadRecord()
    {
        RecordStore recordStore = null;
        ByteArrayInputStream inputStream = null;
        DataInputStream dataInput = null;
        try
        {
            recordStore = RecordStore.openRecordStore("XianLvSet", true);
            if (recordStore.getNumRecords() > 0)
            {
                byte[] recordData = recordStore.getRecord(1);
                inputStream = new ByteArrayInputStream(recordData);
                dataInput = new DataInputStream(inputStream);
                volume = dataInput.readByte();
                frameCounter = dataInput.readInt();
                // the stored purchase flag is skipped, not restored
                dataInput.readBoolean();
                System.err.println("bBuyMust:" + buyRequired);
                unlocked = dataInput.readBoolean();
                extraFlag = dataInput.readBoolean();
                soundOn = dataInput.readBoolean();
                playerIndex = dataInput.readByte();
                dataInput.close();
            }
        }
        catch (Exception exception)
        {
            Draw.handleException(exception);
        }
        finally
        {
            try
            {
                if (dataInput != null)
                {
                    dataInput.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }



    public void saveRecord()
    {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataOutput = null;
        try
        {
            recordStore = RecordStore.openRecordStore("XianLvSet", true);
            byteStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteStream);
            dataOutput.writeByte(volume);
            dataOutput.writeInt(frameCounter);
            dataOutput.writeBoolean(buyRequired);
            dataOutput.writeBoolean(unlocked);
            dataOutput.writeBoolean(extraFlag);
            dataOutput.writeBoolean(soundOn);
            dataOutput.writeByte(playerIndex);
            dataOutput.flush();
            byteStream.flush();
            byte[] recordData = byteStream.toByteArray();
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            }
            else
            {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            Draw.handleException(exception);
        }
        finally
        {
            try
            {
                if (dataOutput != null)
                {
                    dataOutput.close();
                }
                if (byteStream != null)
                {
                    byteStream.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }



    // Splash screen; the bottom bar is drawn once 30 frames have passed
    private void drawIntro2(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        GameEngine.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(bgImage, 120, (320 - bgImage.getHeight() >> 1) - 30, 17);
        if (soundBarShown)
        {
            int tileHeight = soundPromptImage.getHeight();
            Draw.drawImageFrame(g, soundPromptImage, 0, 8, tileHeight, 0, 0, 320 - tileHeight - 2);
            Draw.drawImageFrame(g, soundPromptImage, 1, 8, tileHeight, 0, 8, 320 - tileHeight - 2);
            Draw.drawImageFrame(g, soundPromptImage, 2, 8, tileHeight, 0, 16, 320 - tileHeight - 2);
            for (int tileCol = 3; tileCol < 27; tileCol++)
            {
                Draw.drawImageFrame(g, soundPromptImage, 4, 8, tileHeight, 0, tileCol * 8, 320 - tileHeight - 2);
            }
            for (int tileFrame = 5; tileFrame < 16; tileFrame++)
            {
                Draw.drawImageFrame(g, soundPromptImage, tileFrame, 8, tileHeight, 0, 32 + tileFrame * 8, 320 - tileHeight - 2);
            }
            Draw.drawImageFrame(g, soundPromptImage, 19, 8, tileHeight, 0, 216, 320 - tileHeight - 2);
            Draw.drawImageFrame(g, soundPromptImage, 20, 8, tileHeight, 0, 224, 320 - tileHeight - 2);
            Draw.drawImageFrame(g, soundPromptImage, 21, 8, tileHeight, 0, 232, 320 - tileHeight - 2);
        }
        else
        {
            introFrames++;
            if (introFrames == 30)
            {
                soundBarShown = true;
            }
        }
    }

}
