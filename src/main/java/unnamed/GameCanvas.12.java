package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameListener, Runnable
{
    public static String gainPrefix = "获得：\n";
    public static String lossPrefix = "失去：\n";
    boolean confirmPressed = false;
    int introFrames = 0;
    private byte dirState;
    public static QuestSlot[] questSlots;
    public int x;
    public static final TextStyle whiteStyle = new TextStyle(16777215, 0, (byte) 2);
    int defensePower;
    public static int frameCounter = 0;
    public static boolean buyRequired = true;
    public static boolean unlocked;
    public static boolean extraFlag;
    public static boolean soundOn = true;
    MidiPlayer midiPlayer;
    String currentSong;
    int frameIndex2;
    int counter;
    static int startLevel = 5;
    int bottomMargin = 232;
    public int extraValue;
    int animTimer;
    Image groundTile;
    private Image bgImage;
    byte playerIndex;

    // Builds one colour-tagged line per non-zero stat bonus of the slot
    public String describeStats(int index)
    {
        String text = "";
        if (questSlots[index].maxHpBonus > 0)
        {
            text = new StringBuffer().append(text).append("生命上限<c=06c81d,3c1500,1> + ").append(questSlots[index].maxHpBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].maxHpBonus < 0)
        {
            // Negative bonuses are negated and printed after "- ", so the sign appears only once.
            text = new StringBuffer().append(text).append("生命上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].maxHpBonus).append("</c>\n").toString();
        }
        if (questSlots[index].maxMpBonus > 0)
        {
            text = new StringBuffer().append(text).append("真气上限<c=06c81d,3c1500,1> + ").append(questSlots[index].maxMpBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].maxMpBonus < 0)
        {
            text = new StringBuffer().append(text).append("真气上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].maxMpBonus).append("</c>\n").toString();
        }
        if (questSlots[index].attackBonus > 0)
        {
            text = new StringBuffer().append(text).append("攻击上限<c=06c81d,3c1500,1> + ").append(questSlots[index].attackBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].attackBonus < 0)
        {
            text = new StringBuffer().append(text).append("攻击上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].attackBonus).append("</c>\n").toString();
        }
        if (questSlots[index].defenseBonus > 0)
        {
            text = new StringBuffer().append(text).append("防御上限<c=06c81d,3c1500,1> + ").append(questSlots[index].defenseBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].defenseBonus < 0)
        {
            text = new StringBuffer().append(text).append("防御上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].defenseBonus).append("</c>\n").toString();
        }
        if (questSlots[index].magicAttackBonus > 0)
        {
            text = new StringBuffer().append(text).append("魔攻上限<c=06c81d,3c1500,1> + ").append(questSlots[index].magicAttackBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].magicAttackBonus < 0)
        {
            text = new StringBuffer().append(text).append("魔攻上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].magicAttackBonus).append("</c>\n").toString();
        }
        if (questSlots[index].magicDefenseBonus > 0)
        {
            text = new StringBuffer().append(text).append("魔防上限<c=06c81d,3c1500,1> + ").append(questSlots[index].magicDefenseBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].magicDefenseBonus < 0)
        {
            text = new StringBuffer().append(text).append("魔防上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].magicDefenseBonus).append("</c>\n").toString();
        }
        if (questSlots[index].critBonus > 0)
        {
            text = new StringBuffer().append(text).append("暴击上限<c=06c81d,3c1500,1> + ").append(questSlots[index].critBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].critBonus < 0)
        {
            text = new StringBuffer().append(text).append("暴击上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].critBonus).append("</c>\n").toString();
        }
        if (questSlots[index].dodgeBonus > 0)
        {
            text = new StringBuffer().append(text).append("闪避上限<c=06c81d,3c1500,1> + ").append(questSlots[index].dodgeBonus).append("</c>\n").toString();
        }
        else if (questSlots[index].dodgeBonus < 0)
        {
            text = new StringBuffer().append(text).append("闪避上限<c=06c81d,3c1500,1> - ").append(-questSlots[index].dodgeBonus).append("</c>\n").toString();
        }
        // Drops the final newline. At least one bonus must be non-zero, because an empty text
        // gives substring an end index of -1, which throws.
        return text.substring(0, text.length() - 1);
    }

    public void playSong(String songName)
    {
        startSong(songName, true);
    }

    public void startSong(String songName, boolean loop)
    {
        currentSong = songName;
        // frameIndex2 is the volume. At 0 nothing plays, but the song name is still kept so
        // restartSong can start it later.
        if (frameIndex2 > 0)
        {
            String path = new StringBuffer().append("/mid/").append(songName).append(".mid").toString();
            if (midiPlayer == null)
            {
                midiPlayer = new MidiPlayer(path, "audio/midi", loop);
            }
            else if (midiPlayer.resourcePath.compareTo(path) != 0)
            {
                midiPlayer.load(path, "audio/midi", loop);
            }
            midiPlayer.setVolume(frameIndex2);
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
            // Nulling the player makes the next startSong build a fresh one instead of calling a
            // closed player.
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
                // Record 1 is the only record this store uses.
                byte[] recordData = recordStore.getRecord(1);
                inputStream = new ByteArrayInputStream(recordData);
                dataInput = new DataInputStream(inputStream);
                // Fields must be read in exactly the order saveRecord writes them (byte, int, four
                // booleans, byte), or every later value is misread.
                frameIndex2 = dataInput.readByte();
                frameCounter = dataInput.readInt();
                // the stored purchase flag is skipped, not restored
                dataInput.readBoolean();
                // This prints the in-memory flag, not the value just skipped.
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
            // Fields are assigned one by one, so a short or unreadable record keeps the earlier
            // values already read and leaves the rest unchanged.
            ImageUtil.logException(exception);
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
            dataOutput.writeByte(frameIndex2);
            dataOutput.writeInt(frameCounter);
            dataOutput.writeBoolean(buyRequired);
            dataOutput.writeBoolean(unlocked);
            dataOutput.writeBoolean(extraFlag);
            dataOutput.writeBoolean(soundOn);
            dataOutput.writeByte(playerIndex);
            dataOutput.flush();
            byteStream.flush();
            byte[] recordData = byteStream.toByteArray();
            // The first addRecord in an empty store gets ID 1, which loadRecord and later saves
            // address directly.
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
            ImageUtil.logException(exception);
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
        // The clip is reset to the whole 240x320 screen so an earlier clip cannot cut off the
        // splash.
        setClipRegion(g, 0, 0, 240, 320, true);
        Ui.render(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Shift binds looser than subtraction, so this is (320 - height) / 2 - 30. For example, a
        // 200 px image gives 60 - 30 = 30. Anchor 17 is HCENTER | TOP, centred on x = 120.
        g.drawImage(bgImage, 120, (320 - bgImage.getHeight() >> 1) - 30, 17);
        if (confirmPressed)
        {
            int tileHeight = groundTile.getHeight();
            // The bar is built from 8 px wide frames on one row, 2 px above the bottom edge.
            // Frames 0-2 cover x 0..23.
            ImageUtil.drawFrame(g, groundTile, 0, 8, tileHeight, 0, 0, 320 - tileHeight - 2);
            ImageUtil.drawFrame(g, groundTile, 1, 8, tileHeight, 0, 8, 320 - tileHeight - 2);
            ImageUtil.drawFrame(g, groundTile, 2, 8, tileHeight, 0, 16, 320 - tileHeight - 2);
            int i = 27;
            // Frame 4 fills columns 3..26, which is x 24..215.
            for (int tileCol = 3; tileCol < i; tileCol++)
            {
                ImageUtil.drawFrame(g, groundTile, 4, 8, tileHeight, 0, tileCol * 8, 320 - tileHeight - 2);
            }
            // Frames 5..15 are drawn on top of the filler at x 72..159, so this loop must run
            // after the filler.
            for (int tileCol2 = 5; tileCol2 < 16; tileCol2++)
            {
                ImageUtil.drawFrame(g, groundTile, tileCol2, 8, tileHeight, 0, 32 + tileCol2 * 8, 320 - tileHeight - 2);
            }
            // Frames 19-21 close the row at x 216..239, ending at the 240 px screen width.
            ImageUtil.drawFrame(g, groundTile, 19, 8, tileHeight, 0, 216, 320 - tileHeight - 2);
            ImageUtil.drawFrame(g, groundTile, 20, 8, tileHeight, 0, 224, 320 - tileHeight - 2);
            ImageUtil.drawFrame(g, groundTile, 21, 8, tileHeight, 0, 232, 320 - tileHeight - 2);
        }
        else
        {
            introFrames++;
            // The counter stops once the flag is set, and the bar first shows on the call after
            // the 30th.
            if (introFrames == 30)
            {
                confirmPressed = true;
            }
        }
    }
}
