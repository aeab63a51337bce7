package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameListener, Runnable
{
    public static String obtainedLabel = "\u83b7\u5f97\uff1a\n";
    public static String lostLabel = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    public static String expGainedLabel = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    public static String silverGainedLabel = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String leavePartyLabel = "\u79bb\u5f00\u961f\u4f0d";
    public static String noLabel = "\u5426";
    public static String emptyLabel = "\u7a7a";
    public static String[] systemMenuItems = { "\u8bb0\u5f55", "\u8bfb\u53d6", "\u8bbe\u5b9a", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f" };
    public static String[][] equipMenuItems = {{ "\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b", "\u53d6\u6d88" }, { "\u5378\u4e0b", "\u53d6\u6d88" }};
    
    public static String[] itemMenuItems = { "\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88" };
    
    public boolean paused;
    public static boolean soundEnabled = true;
    
    int menuIndex = 0;
    
    public boolean storyStarted;
    public static GameCanvas instance;

    Thread thread;
    public static GameMap map;
    
    static int viewX, viewY;
    int tick;
    
    public static UnitData[] units;
    public static ItemRecord[] itemRecords;
    
    public Player player;
    public static PlayerStats stats;
    public static Vector partyMembers = new Vector();
    public static Vector otherMembers = new Vector();
    
    public String locationName, currentScript2;
    
    public static boolean autoBattle;
    public static byte battleSpeed;

    int attackPower;
    int defensePower;
    int charWidth;
    
    int cursorCol;
    int dodgeRate;
    int blinkInterval;
    int blinkDuration;
    int blinkTimer;

    public static int frameCounter = 0;

    public static Vector quests = new Vector();
    public boolean[] bDbHasRecord = new boolean[3];
    public String[] recordNames = new String[3];
    public String[] recordTimes = new String[3];
    
    public static int dataVersion = 100;
    int scrollOffset;
    
    int battleCount;
    BattleScreen battleScreen;
    public static BattleManager battleManager;
    
    public boolean storyFinished;
    public int playTime;
    
    int[] leaderStats = { 16, 14, 5, 1, -3, -2, 2 };
    int[] moverStats = { 18, 15, -2, 0 };
    
    /**
     * Instance initializers run in textual order and may not forward-reference fields by simple
     * name. This table must therefore stay declared after leaderStats and moverStats. Most rows
     * have 7 entries, but two have an eighth.
     */
    int[][] aOtherStat = { { 2, leaderStats[6], 0, leaderStats[6], 1, leaderStats[6], 500 }, { 2, leaderStats[2], 0, leaderStats[2], 1, leaderStats[2], 700 }, { 2, leaderStats[1], 0, leaderStats[1], 1, leaderStats[1], defaultDelay }, { 2, leaderStats[0], 0, leaderStats[0], 1, leaderStats[0], defaultDelay, 2 }, { -1, moverStats[0], -1, moverStats[0], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[0], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[1], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[2], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[3], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[0], -1, moverStats[0], defaultDelay }, { -1, moverStats[0], 5, moverStats[1], 5, moverStats[0], defaultDelay, 1 }, { -1, moverStats[0], 5, moverStats[2], 5, moverStats[1], defaultDelay }, { 5, moverStats[0], 5, moverStats[3], 5, moverStats[2], defaultDelay }, { 5, moverStats[1], 5, moverStats[0], 5, moverStats[3], defaultDelay }, { 5, moverStats[2], 5, moverStats[1], 5, moverStats[0], defaultDelay }, { 5, moverStats[3], 5, moverStats[2], 5, moverStats[1], defaultDelay }, { 5, moverStats[0], 5, moverStats[3], 5, moverStats[2], defaultDelay }, { 5, moverStats[1], 5, moverStats[0], 5, moverStats[3], defaultDelay }, { 5, moverStats[2], 2, leaderStats[0], 5, moverStats[0], defaultDelay }, { 5, moverStats[3], 2, leaderStats[1], 5, moverStats[1], defaultDelay }, { 5, moverStats[0], 2, leaderStats[2], 5, moverStats[2], defaultDelay }, { 5, moverStats[1], 2, leaderStats[3], 5, moverStats[3], defaultDelay }, { 5, moverStats[2], 2, leaderStats[4], 5, moverStats[0], defaultDelay }, { 5, moverStats[3], 2, leaderStats[5], 5, moverStats[1], defaultDelay }, { 3, leaderStats[0], 2, leaderStats[6], 5, moverStats[2], defaultDelay }, { 3, leaderStats[1], 2, leaderStats[6], 5, moverStats[3], defaultDelay }, { 3, leaderStats[2], 2, leaderStats[6], 5, moverStats[0], defaultDelay }, { 3, leaderStats[3], 2, leaderStats[6], 5, moverStats[1], defaultDelay }, { 3, leaderStats[4], 2, leaderStats[6], 5, moverStats[2], defaultDelay }, { 3, leaderStats[5], 2, leaderStats[6], 5, moverStats[3], defaultDelay }, { 4, leaderStats[0], 2, leaderStats[6], 3, leaderStats[6], defaultDelay }, { 4, leaderStats[1], 2, leaderStats[6], 3, leaderStats[6], defaultDelay }, { 4, leaderStats[2], 2, leaderStats[6], 3, leaderStats[6], defaultDelay }, { 4, leaderStats[6], 2, leaderStats[6], 3, leaderStats[6], 1000 } };
    
    int animFrame = 0;
    int animStep;
    private int gameId;
    private String channelCode;
    private String deviceModel;
    byte loadingState;
    
    public GameCanvas(Display display)
    {
        this.gameId = 131;
        this.channelCode = "013";
        this.deviceModel = "Z600";
        setFullScreenMode(true);
        // instance is set before GameEngine.init so that code reached during engine setup can
        // already see this canvas.
        instance = this;
        GameEngine.init(display, this);
        GameEngine.setScreenArea(0, 0, 240, 320);
        GameEngine.initScreen();
        Draw.init();
        // Slot headers are loaded at construction, so recordNames, recordTimes and bDbHasRecord
        // are filled before any save or load menu is shown.
        loadRecordInfo();
        this.battleScreen = new BattleScreen();
        battleManager = new BattleManager();
        initResources();
        initState();
    }
    
    public void startThread()
    {
        // This guard means repeated calls start only one game-loop thread.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    // Writes the header of save slot "slot": used flag, location name and save time.
    public void saveRecordInfo(int slot)
    {
        // Only slots 0 to 2 have a header record. A negative slot is not rejected here.
        if (slot >= 3)
            return;
            
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        
        try
        {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            
            bDbHasRecord[slot] = true;
            dos.writeBoolean(bDbHasRecord[slot]);
            // recordNames keeps null when locationName is null, while the stored header gets an
            // empty string.
            recordNames[slot] = locationName;
            if (locationName != null)
                dos.writeUTF(locationName);
            else
                dos.writeUTF("");
                
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            
            dos.writeInt(month);
            dos.writeInt(day);
            dos.writeInt(hour);
            dos.writeInt(minute);
            
            // No zero padding is applied, so 3 March at 9:05 shows as "3/3 9:5". This format must
            // match the one built in loadRecordInfo.
            recordTimes[slot] = day + "/" + month + " " + hour + ":" + minute;
            dos.flush();
            os.flush();
            
            byte[] data = os.toByteArray();
            RecordStore db = RecordStore.openRecordStore("XianLvDB", true);
            // Record IDs 1 to 3 hold the headers of slots 0 to 2. setRecord assumes loadRecordInfo
            // has already created those three records.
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
            if (db.getNumRecords() == 0)
            {
                // On a new store, addRecord hands out IDs 1, 2 and 3 in order, which fixes the
                // slot-to-record mapping. Each empty header holds only the false flag.
                for (int i = 0; i < 3; i++)
                {
                    os = new ByteArrayOutputStream();
                    dos = new DataOutputStream(os);
                    
                    bDbHasRecord[i] = false;
                    dos.writeBoolean(bDbHasRecord[i]);
                    
                    dos.flush();
                    os.flush();
                    byte[] data = os.toByteArray();
                    db.addRecord(data, 0, data.length);
                }
            }
            else
            {
                for (int i = 0; i < 3; i++)
                {
                    byte[] data = db.getRecord(i + 1);
                    is = new ByteArrayInputStream(data);
                    dis = new DataInputStream(is);
                    
                    bDbHasRecord[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + bDbHasRecord[i]);
                    
                    // An empty header ends after its flag, so the name and time are read only when
                    // the flag is true.
                    if (bDbHasRecord[i])
                    {
                        recordNames[i] = dis.readUTF();
                        int month = dis.readInt();
                        int day = dis.readInt();
                        int hour = dis.readInt();
                        int minute = dis.readInt();
                        
                        recordTimes[i] = day + "/" + month + " " + hour + ":" + minute;
                        System.out.println("recordTimes[i] = " + recordTimes[i]);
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
            // Each slot's game data sits in its own store, "XianLvDB" plus the slot number, always
            // as record 1.
            RecordStore db = RecordStore.openRecordStore("XianLvDB" + slot, true);
            if (db.getNumRecords() == 0)
            {
                db.addRecord(data, 0, data.length);
            }
            else
            {
                db.setRecord(1, data, 0, data.length);
            }
            // The header is written only after the data write returns. If addRecord or setRecord
            // throws, the header is left as it was.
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
            RecordStore db = RecordStore.openRecordStore("XianLvDB" + slot, true);
            if (db.getNumRecords() == 0)
            {
                // Callers get null both for a slot that was never saved and for any store error.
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
            // existing saves unless dataVersion changes with it.
            dos.writeInt(dataVersion);
            Object[] gameStats = ScriptRunner.getVariables();
            
            // name/value pairs
            int count = gameStats.length / 2;
            dos.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                dos.writeUTF((String)gameStats[i * 2]);
                dos.writeInt(((Integer)gameStats[i * 2 + 1]).intValue());
            }
            
            // writeUTF throws NullPointerException on null. If currentScript2 is null, nothing is
            // saved for the slot.
            dos.writeUTF(currentScript2);
            dos.writeByte(player.direction);
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(viewX);
            dos.writeInt(viewY);
            
            int unitCount = partyMembers.size();
            dos.writeInt(unitCount);
            for (int j = 0; j < unitCount; j++)
            {
                Player unit = (Player)partyMembers.elementAt(j);
                dos.writeShort(unit.roleId);
                
                // No equipment count is written, so the reader must already know equips.length for
                // each unit. An empty slot is stored as -1.
                for (int k = 0; k < unit.equips.length; k++)
                {
                    if (unit.equips[k] == null)
                    {
                        dos.writeShort(-1);
                    }
                    else
                    {
                        dos.writeShort(unit.equips[k].id);
                    }
                }
                
                dos.writeShort(unit.level);
                int itemCount = unit.items.size();
                dos.writeInt(itemCount);
                
                for (int k = 0; k < itemCount; k++)
                {
                    dos.writeInt(((EquipDef)unit.items.elementAt(k)).id);
                }
                
                dos.writeInt(unit.exp);
                dos.writeInt(unit.hp);
                dos.writeInt(unit.maxHp);
                dos.writeInt(unit.mp);
                dos.writeInt(unit.maxMp);
                dos.writeInt(unit.attack);
                dos.writeInt(unit.defense);
                dos.writeInt(unit.speed);
                dos.writeInt(unit.luck);
                dos.writeInt(unit.hit);
                dos.writeInt(unit.dodge);
                dos.writeInt(unit.critical);
                dos.writeInt(unit.baseAttack);
                dos.writeInt(unit.baseDefense);
                dos.writeInt(unit.baseSpeed);
                dos.writeInt(unit.baseLuck);
                dos.writeInt(unit.baseHp);
                dos.writeInt(unit.baseMp);
                dos.writeInt(unit.nextExp);
            }
            
            // Other members use the same per-unit layout as party members, so both loops must stay
            // identical.
            unitCount = otherMembers.size();
            dos.writeInt(unitCount);
            for (int j = 0; j < unitCount; j++)
            {
                Player unit = (Player)otherMembers.elementAt(j);
                dos.writeShort(unit.roleId);
                
                for (int k = 0; k < unit.equips.length; k++)
                {
                    if (unit.equips[k] == null)
                    {
                        dos.writeShort(-1);
                    }
                    else
                    {
                        dos.writeShort(unit.equips[k].id);
                    }
                }
                
                dos.writeShort(unit.level);
                int itemCount = unit.items.size();
                dos.writeInt(itemCount);
                
                for (int k = 0; k < itemCount; k++)
                {
                    dos.writeInt(((EquipDef)unit.items.elementAt(k)).id);
                }
                
                dos.writeInt(unit.exp);
                dos.writeInt(unit.hp);
                dos.writeInt(unit.maxHp);
                dos.writeInt(unit.mp);
                dos.writeInt(unit.maxMp);
                dos.writeInt(unit.attack);
                dos.writeInt(unit.defense);
                dos.writeInt(unit.speed);
                dos.writeInt(unit.luck);
                dos.writeInt(unit.hit);
                dos.writeInt(unit.dodge);
                dos.writeInt(unit.critical);
                dos.writeInt(unit.baseAttack);
                dos.writeInt(unit.baseDefense);
                dos.writeInt(unit.baseSpeed);
                dos.writeInt(unit.baseLuck);
                dos.writeInt(unit.baseHp);
                dos.writeInt(unit.baseMp);
                dos.writeInt(unit.nextExp);
            }
            
            dos.writeBoolean(storyStarted);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(stats.money);
            dos.writeInt(stats.steps);
            
            int[] itemIds = stats.getItems();
            if (itemIds == null)
            {
                dos.writeShort(0);
            }
            else
            {
                // The count written is half the array length, but every element is still written.
                // For example, 6 ints give a count of 3 followed by 6 shorts, so the reader takes
                // the count as the number of pairs. writeShort keeps only the low 16 bits of each
                // value.
                dos.writeShort(itemIds.length / 2);
                for (int j = 0; j < itemIds.length; j++)
                {
                    dos.writeShort(itemIds[j]);
                }
            }
            
            itemIds = stats.getEquipments();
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
            
            unitCount = quests.size();
            dos.writeShort(unitCount);
            if (unitCount > 0)
            {
                // Quests are written from last to first. The reader therefore gets them in reverse
                // of the order in the quests vector.
                for (int j = unitCount - 1; j >= 0; j--)
                {
                    Quest quest = (Quest)quests.elementAt(j);
                    dos.writeShort(quest.task.id);
                    dos.writeByte(quest.state);
                }
            }
            
            dos.writeBoolean(storyFinished);
            dos.writeInt(playTime);
            dos.writeBoolean(autoBattle);
            dos.writeByte(battleSpeed);
            
            // No count precedes these names, so the reader must expect exactly units.length
            // strings.
            for (int j = 0; j < units.length; j++)
            {
                dos.writeUTF(units[j].name);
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
}
