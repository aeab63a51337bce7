package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's UI text, shared data tables and per-screen state. Most fields are static, so
 * their values are shared by every instance and do not reset when a new instance is created. This
 * includes the one stored in instance.
 */
public class GameCanvas
  extends Canvas
  implements GameListener, Runnable
{
  public static String gainText = "获得：\n";
  public static String lossPrefix = "失去：\n";
  public static String silverLabel = "银两";
  public static String skillLearnPrefix = "习得技能：\n";
  public static String removeSkillLabel = "移除技能：\n";
  public static String levelUpText = "等级提升：";
  public static String expGainText = "获得经验：";
  public static String silverGainLabel = "获得银两：";
  public static String joinTeamText = "加入队伍";
  public static String leaveTeamText = "离开队伍";
  public static String musicLabel = "音乐";
  public static String yesLabel = "是";
  public static String noText = "否";
  public static String emptyText = "空";
  public static String[] mainMenuItems = new String[] { "记录", "读取", "设定", "回主菜单", "退出游戏" };
  public static String[] equipOptions = new String[] { "装备", "取消" };
  public static String[][] equipActionItems = new String[][] { { "更换装备", "卸下", "取消" }, { "卸下", "取消" } };
  public static String[] questChoices = new String[] { "接受任务", "拒绝任务" };
  public static String[] itemUseLabels = new String[] { "使用物品", "取消" };
  
  public static String landscapeNotSupportedText = "本游戏不支持横屏操作";
  public static String[] menuItems = new String[] { "开始游戏", "继续游戏", "精", "游戏设置", "游戏帮助", "游戏关于", "退出游戏" };
  public boolean busy;
  public static boolean soundEnabled = true;
  public static byte sceneState;
  public static byte betPhase;
  public static byte markerByte;
  public static byte defaultMode;
  int currentIndex;
  public static Animation currentScene;
  public int menuX;
  public int animLimit;
  public int animIndex;
  BattlePanel battlePanel;
  public String boxTitle;
  private Image backImage1;
  private Image backImage2;
  public boolean paused;
  boolean confirmPressed = false;
  int introFrames = 0;
  /**
   * Entries 1 to 8 announce levels 20 to 90 in steps of 10. Entry n names level 10 × (n + 1), so
   * entry 3 names level 40.
   */
  public static final String[] levelUpMessages = { 
    "", "你的等级已经到达20级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达30级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达40级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达50级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达60级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达70级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达80级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。", "你的等级已经到达90级，及时的更换装备，提升元神修炼，使用丹药提升属性，后面的战斗更轻松。" };
  public int tipIndex;
  public boolean flying;
  public static String pendingScript;
  public static boolean isLoading;
  public static final String[] gameIntroTexts = { "疯狂钓鱼2011\n青木工坊出品\n2010年度风靡互联网的休闲钓鱼游戏登陆手机，原汁原味的疯狂海钓，逼真炫美的垂钓世界！升级钓船，雇佣专业潜水员，华丽变身为威名远扬的海产富豪！", "雷霆战机2012\n青木工坊出品\n未来空间战争，你将成为银河系联合舰队中的一员！重现经=典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。", "大话西游之月光宝盒\n青木工坊出品\n原汁原味无厘头，亦步亦趋超爆笑，电影正版授权，青木工坊年度巨献，只为永远的经典《大话西游》！" };
  int dialogResult;
  private ScriptRunner scriptRunner;
  private String hintText2;
  private String currentScript;
  private byte scriptMode;
  private byte dirState;
  private byte savedState;
  public static GameCanvas instance;
  Thread gameThread;
  public static GameMap gameMap;
  public Vector eventList = new Vector();
  
  static int cameraX;
  
  static int cameraY;
  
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
  public static UnitData[] accounts;
  public static Item[] itemTable;
  public static MonsterRecord[] buffTemplates;
  public static EquipDef[] itemDefs;
  public static ObjectDef[] skillDefs;
  public static ItemType[] itemTypes;
  public static MapDef[] mapDefs;
  public static ObjectType[] objectTypes;
  public static QuestSlot[] questSlots;
  public Player player;
  public static PlayerStats playerStats;
  public boolean autoMove = true;
  public static Vector activeEffects = new Vector();
  public static Vector enemyTeams = new Vector();
  public static Vector allSprites = new Vector();
  public static Vector drawables = new Vector();
  public String mapName;
  public String caption;
  public String currentScript2;
  public static boolean autoMode;
  public String savedMapName;
  public int savedPlayerX;
  public int posX;
  public byte savedDirection;
  public int savedMapX;
  public int savedMapY;
  public boolean hasSavedPosition;
  public boolean saving;
  public static byte difficulty;
  int actionIndex;
  byte animType;
  int stepX;
  int stepY;
  int curX;
  int curY;
  int frame;
  int originY;
  int fadeTimer;
  int reservedField1;
  int prevCursorY;
  int moveFrame;
  Monster cursorTarget;
  private Image titleImage;
  Image bigPieceImage;
  Image smallPieceImage;
  Image[] diceImages;
  int selectedIndex;
  boolean selectionChanged;
  int menuIndex;
  public static Image dotImage;
  Vector particles;
  int pulseTimer;
  int spawnTimer;
  int elapsedFrames;
  int retryCount;
  public static final TextStyle captionStyle = new TextStyle(16777215, 0, (byte)2);
  int resultTimer;
  ScreenEffect screenEffect;
  int attackPower;
  String lineText;
  int defensePower;
  boolean faceLeft;
  Animation portrait;
  int charWidth;
  int cursorCol;
  /**
   * Holds two counts, one per entry.
   */
  int[] pageCharCounts = new int[2];
  int dodgeRate;
  boolean firstTapPending;
  boolean blinkOn;
  int blinkInterval;
  int blinkDuration;
  int blinkTimer;
  public AssetLoader assetLoader;
  public static final TextStyle bubbleStyle = new TextStyle(16777215, 0, (byte)0);
  byte dialogStyle;
  boolean hasIcon;
  boolean autoAdvance;
  BattlePanel currentDialog;
  Vector dialogQueue = new Vector();
  Vector dialogFlagQueue = new Vector();
  byte menuMode;
  byte defaultState;
  Menu activeMenu;
  Vector messageList = new Vector();
  Vector effectList = new Vector();
  Hashtable cellText = new Hashtable();
  boolean autoBattle2;
  boolean needsRelayout;
  boolean battleEnabled;
  boolean eventPending;
  String eventCallback;
  private int lastTileX;
  private int lastTileY;
  public static int frameCounter = 0;
  public static boolean buyRequired = true;
  public static boolean unlocked;
  public static boolean extraFlag;
  public static boolean soundOn = true;
  Vector messages = new Vector();
  public boolean messageVisible;
  int actionCount;
  public static Vector activeQuests = new Vector();
  ObjectType currentTask;
  BattlePanel confirmDialog;
  Menu confirmMenu;
  BattlePanel choiceDialog;
  Menu choiceList;
  boolean choiceResult;
  MidiPlayer midiPlayer;
  String currentSong;
  String nextScript;
  int frameIndex2;
  boolean fastMode;
  /**
   * The three slot arrays are parallel; one index describes the same slot in each of them.
   */
  public boolean[] slotUsable = new boolean[3];
  public String[] slotNames = new String[3];
  public String[] slotLevels = new String[3];
  public static int defaultSpeed = 100;
  boolean loadedFromSave;
  byte saveFlag;
  int dialogX;
  int dialogY;
  int camX;
  int battleCount;
  int counter;
  /**
   * This table is parallel to spriteHeights, and both hold 17 entries. An index picks a width here
   * and a height there, so any insert or removal must be made at the same position in both.
   */
  public static final int[] spriteWidths = new int[] { 114, 98, 132, 100, 70, 40, 159, 95, 70, 41, 178, 169, 202, 107, 72, 131, 101 };
  public static final int[] spriteHeights = new int[] { 68, 61, 70, 77, 58, 76, 74, 92, 108, 97, 64, 32, 62, 44, 31, 117, 124 };
  static int startLevel = 5;
  int bottomMargin = 232;
  public static final String[] tipTexts = new String[] { "与NPC对话会有意外的收获哦", "完成任务后请及时存档", "为保证财产安全请及时存档", "及时更新装备可以降低战斗难度", "战斗商店可购买高效药品", "玉佩界中有很多给力的装备出售", "修为的提高会给战斗带来很多帮助", "完成支线任务可以得到很多好东西", "剧情和对话也是很有趣的", "不知道该干什么了就查看任务提示吧", "越强力的武器攻击次数就会越多", "有些武器上自带了异常效果", "如果砍不动的怪就用法术来打吧", "如果法术打不动就用砍的吧", "有些防御很高的怪用毒去毒它是个好选择", "法术固然很厉害但攻击也不要小视哦" };
  String[] wrappedLines;
  BattlePanel editDialog;
  boolean hiddenFlagLocked;
  /**
   * Each entry is a distinct power of two, so several of them can be OR'd into one mask and tested
   * apart. Adding an entry needs a bit that is not already used.
   */
  private static final int[] directionBits = new int[] { 8, 4, 2, 1 };
  
  /**
   * Read dirOffsetX together with dirOffsetY at the same [row][column]; each pair is one (dx, dy)
   * step. Both tables must stay 4 rows of 8. For example, row 0 column 1 gives (-1, -1) and row 2
   * column 2 gives (0, -2). In rows 0 and 1 the x offsets reach ±2 while y stays 0 or -1/+1; rows
   * 2 and 3 swap those roles.
   */
  public static final int[][] dirOffsetX = new int[][] { { -1, -1, -2, -2, 1, 1, 2, 2 }, 
      { -1, -1, -2, -2, 1, 1, 2, 2 }, { 0, -1, 0, -1, 0, -1, 0, -1 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1 } };
  
  /**
   * Keep this table's layout matched to dirOffsetX. Rows 0 and 1 here equal rows 2 and 3 of
   * dirOffsetX, and rows 2 and 3 here equal its rows 0 and 1, so the four rows are the same step
   * pattern with the axes swapped.
   */
  public static final int[][] dirOffsetY = { { 0, -1, 0, -1, 0, -1, 0, -1 }, 
      { 0, 1, 0, 1, 0, 1, 0, 1 }, { -1, -1, -2, -2, 1, 1, 2, 2 }, 
      { -1, -1, -2, -2, 1, 1, 2, 2 } };
  /**
   * Both directory strings begin and end with '/', so a name can be appended directly. For
   * example, picDir + "a" + imageExt gives "/pic/a.png".
   */
  public static String imageExt = ".png";
  public static String picDir = "/pic/";
  public static String actionPath = "/action/";
  public static String pakPath = "/pak/";
  public static Animation faceAnim;
  public static Image dzsImage;
  public static Image keyImage;
  public static Image arrowImage;
  public static Image arrowDownImage;
  BattleScreen battleController;
  public static BattleManager audio;
  public boolean autoBattle;
  public int extraValue;
  int animTimer;
  public static Animation eventAnim;
  byte betMode;
  /**
   * Each weight table totals 100: 30+50+20 here and 60+30+10 in betWeightsHigh. The high table
   * moves weight onto the first of the three entries.
   */
  public static final byte[] betWeightsLow = new byte[] { 30, 50, 20 };
  public static final byte[] betWeightsHigh = new byte[] { 60, 30, 10 };
  int betCounter;
  public String dialogText;
  public static Animation betAnim;
  public static Image[] ballImages;
  public static int maxEnemies = 100;
  public static int maxParticles = 10;
  public static final TextStyle panelStyle = new TextStyle(16777215, 0, (byte)0);
  BattlePanel textBox;
  boolean overlayOn;
  int overlayColor;
  int overlayAlpha;
  public static int topMargin = 10;
  public static int scrollThreshold = 10;
  Image introImage;
  int introElapsed;
  int introSpeed;
  byte introAlign;
  String pendingMessage;
  private boolean shakeActive;
  private int shakeDuration;
  private int shakeTimer;
  private int shakeMagnitude;
  private byte shakeAxis;
  private int shakeDX;
  private int shakeDY;
  int effectLevel;
  int effectAlpha;
  public Vector lineTexts;
  public Vector eventQueue;
  public int scrollPosX;
  public int lineTickCounter;
  Image tempImage;
  Image groundTile;
  int accentColor = 16749056;
  Menu currentMenu;
  public static String[] itemNames = { "进入随身商店" };
  public static String unlimitedSuckStarMsg = "获取无限使用吸星大法的功能，请到“锦囊”中购买。";
  public static String suckStarArtName = "吸星大法";
  public static String featureNotOpenMsg = "该功能尚未开启。";
  public static String featureBoughtMsg = "该功能已购买，请返回。";
  public Image menuImage;
  public Image bagImage;
  public Image backImage;
  public Image gaugeImage;
  public Image hintImage;
  public Image key1Image;
  public Image key7Image;
  
  /**
   * The three values at each end repeat, which holds the color steady at both ends of the 15-step
   * run.
   */
  public static final int[] gradientColors = { -1049089, -1049089, 
    -1049089, -1573633, -2622209, -3998721, -5441281, -6950145, -8394758, 
    -10364945, -12532512, -14438449, -15622725, -15622725, -15622725 };
  int overlayTint = 15852189;
  int borderColor = 14306579;
  
  private Image bgImage;
  private Image lastLogoImage;
  private Image logo13Image;
  Image overlayImage1 = null;
  
  Image frameImage = null;
  
  Image backgroundImage = null;
  
  Image[] images;
  public static int frameIndex = 0;
  public static int scrollStep = 40;
  
  int[] frameX = new int[] { 35, 88, 140 };
  

  int[] moveDeltas = new int[] { 16, 14, 5, 1, -3, -2, 2 };
  
  int[] stepOffsets = new int[] { 16, 12, 2, -8, -12 };
  
  int[] dirDeltas = new int[] { 18, 15, -2, 0 };
  
  int dialogHeight = 72;
}
