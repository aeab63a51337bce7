package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that loads the game's definition tables from binary resources into static arrays and
 * looks entries up by id. All loaders and lookups share these statics, so a reload replaces the
 * table for every caller.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {

    public static String effectGainText = "\u83b7\u5f97\uff1a\n";
    public static String effectLossText = "\u5931\u53bb\uff1a\n";
    public static String levelUpText = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String expGainText = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    public static String moneyGainText = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String joinTeamText = "\u52a0\u5165\u961f\u4f0d";
    public static String leaveTeamText = "\u79bb\u5f00\u961f\u4f0d";
    public static String musicText = "\u97f3\u4e50";
    public static String noText = "\u5426";
    public static String emptyText = "\u7a7a";

    public static boolean isMusicOn = true;
    public static byte volumeLevel;
    int currentIndex;

    public static GameCanvas instance;

    public Vector eventList = new Vector();
    int[] barSizes;
    int tickCounter;

    public static UnitData[] activePlayers;
    public static ItemRecord[] playerInventory;
    public static MonsterRecord[] monsterList;
    public static EquipDef[] skillList;
    public static ObjectDef[] skinList;
    public static Item2[] graphicList;
    public static MapDef[] mapList;
    public static Item[] motionList;
    public static ShopDef[] shopList;
    public static PlayerStats activeCharacter;
    public static Vector activePartyList = new Vector();
    public static int moneyAmount = 0;
    public static Vector activeQuests = new Vector();
    public static int battleSpeed = 100;
    int delayTimer;
    int direction;
    public int extraValue;
    public static int maxCharacters = 100;

    public void loadItemDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream dataInputStream = null;
        try {
            // getResourceAsStream gives null for a missing resource. The first read then throws,
            // and the catch below absorbs it, leaving skillList unchanged.
            dataInputStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(dataInputStream);

            // Record layout: each field below is read in file order, so the order and the read
            // widths must match the resource exactly. One wrong width shifts every later field and
            // record.
            int listLength = dataIn.readInt();
            // The array is allocated at full length before any record is read. If a read fails
            // partway, the slots from the failing record on stay null. The find methods
            // dereference every slot.
            skillList = new EquipDef[listLength];

            for (int i = 0; i < listLength; ++i) {
                skillList[i] = new EquipDef();

                EquipDef item = skillList[i];
                item.id = dataIn.readShort();
                item.name = dataIn.readUTF();
                item.description = dataIn.readUTF();

                String skillCodes = dataIn.readUTF();
                item.attributes = StringSplitter.split(skillCodes, ';');

                item.type = dataIn.readByte();
                item.subType = dataIn.readByte();
                item.attack = dataIn.readShort();
                item.defense = dataIn.readShort();
                item.hitRate = dataIn.readByte();
                item.dodgeRate = dataIn.readByte();
                item.critRate = dataIn.readByte();
                item.speed = dataIn.readByte();
                // Only a stored value of exactly 1 means true here. Any other byte, including 2,
                // means false.
                byte flag = dataIn.readByte();
                if (flag == 1) item.canUse = true;
                else item.canUse = false;
                flag = dataIn.readByte();
                if (flag == 1) item.canSell = true;
                else item.canSell = false;
                flag = dataIn.readByte();
                if (flag == 1) item.canDrop = true;
                else item.canDrop = false;
                flag = dataIn.readByte();
                if (flag == 1) item.canEquip = true;
                else item.canEquip = false;
                item.hpBonus = dataIn.readShort();
                item.mpBonus = dataIn.readShort();
                item.strengthBonus = dataIn.readShort();
                item.agilityBonus = dataIn.readShort();
                item.targetType = dataIn.readByte();
                item.equipSlot = dataIn.readByte();
                item.price = dataIn.readInt();
                item.iconId = dataIn.readByte();
                item.animationId = dataIn.readByte();
                item.soundId = dataIn.readByte();
                byte uniqueFlag = dataIn.readByte();
                // Unlike the flags above, any nonzero byte means true.
                if (uniqueFlag == 0) item.isUnique = false;
                else item.isUnique = true;
                item.requiredLevel = dataIn.readByte();
                item.duration = dataIn.readShort();
                item.effectType = dataIn.readByte();
                // trailing string of each record is skipped
                dataIn.readUTF();

            }
        } catch (Exception e) {
            Draw.handleException(e);
        } finally {
            // Each close has its own try so a failure closing the wrapper still lets the
            // underlying stream be closed.
            try {
                if (dataIn != null) {
                    dataIn.close();
                    dataIn = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }

    public void loadSkillDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream dataInputStream = null;
        try {
            dataInputStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(dataInputStream);

            int listLength = dataIn.readInt();
            skinList = new ObjectDef[listLength];

            for (int i = 0; i < listLength; ++i) {
                skinList[i] = new ObjectDef();

                ObjectDef item = skinList[i];
                item.id = dataIn.readShort();
                item.name = dataIn.readUTF();
                item.type = dataIn.readByte();
                item.cost = dataIn.readShort();
                String effectCodes = dataIn.readUTF();
                // Every piece must parse as a byte in -128..127. A non-numeric or out-of-range
                // piece throws NumberFormatException, which stops loading at this record.
                String[] skillArray = StringSplitter.split(effectCodes, ';');
                item.effectIds = new byte[skillArray.length];
                for (int j = 0; j < skillArray.length; j++) {
                    item.effectIds[j] = Byte.parseByte(skillArray[j]);
                }
                item.power = dataIn.readShort();
                item.range = dataIn.readShort();
                item.duration = dataIn.readShort();
                item.targetType = dataIn.readByte();
                item.cooldown = dataIn.readShort();
                item.animationId = dataIn.readByte();
                item.soundId = dataIn.readByte();
                item.hitCount = dataIn.readByte();
                item.level = dataIn.readByte();
                item.element = dataIn.readByte();
                byte flag = dataIn.readByte();
                // These four flags treat any nonzero byte as true.
                if (flag == 0) item.isPassive = false;
                else item.isPassive = true;
                flag = dataIn.readByte();
                if (flag == 0) item.isAreaEffect = false;
                else item.isAreaEffect = true;
                flag = dataIn.readByte();
                if (flag == 0) item.usableInBattle = false;
                else item.usableInBattle = true;
                flag = dataIn.readByte();
                if (flag == 0) item.usableOnMap = false;
                else item.usableOnMap = true;
                // this flag is stored inverted
                flag = dataIn.readByte();
                if (flag == 0) item.isEnabled = true;
                else item.isEnabled = false;
                item.iconId = dataIn.readByte();
                item.description = dataIn.readUTF();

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
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }

    public void loadMonsterDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream dataInputStream = null;
        try {
            dataInputStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(dataInputStream);

            int listLength = dataIn.readInt();
            graphicList = new Item2[listLength];

            for (int i = 0; i < listLength; ++i) {
                graphicList[i] = new Item2();

                Item2 item = graphicList[i];
                item.id = dataIn.readShort();
                item.name = dataIn.readUTF();
                item.type = dataIn.readByte();
                item.subType = dataIn.readByte();
                item.price = dataIn.readInt();

                String effectCodes = dataIn.readUTF();
                String[] skillArray = StringSplitter.split(effectCodes, ';');
                item.effectIds = new byte[skillArray.length];
                for (int j = 0; j < skillArray.length; j++)
                    item.effectIds[j] = Byte.parseByte(skillArray[j]);

                // Any nonzero byte marks the entry as stackable.
                byte flag = dataIn.readByte();
                if (flag == 0) item.isStackable = false;
                else item.isStackable = true;
                item.maxStack = dataIn.readShort();
                item.level = dataIn.readByte();
                item.hp = dataIn.readShort();
                item.mp = dataIn.readShort();
                item.attack = dataIn.readShort();
                item.defense = dataIn.readShort();
                item.magicAttack = dataIn.readShort();
                item.magicDefense = dataIn.readShort();
                item.speed = dataIn.readShort();
                item.luck = dataIn.readShort();
                item.hitRate = dataIn.readByte();
                item.dodgeRate = dataIn.readByte();
                item.critRate = dataIn.readByte();
                item.iconId = dataIn.readByte();
                item.animationId = dataIn.readByte();
                item.soundId = dataIn.readByte();
                item.equipSlot = dataIn.readByte();
                item.description = dataIn.readUTF();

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
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (Exception e) {
                Draw.handleException(e);
            }
        }
    }

    public void loadMapDefs(String filename) {
        DataInputStream dataInputStream = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataInputStream = new DataInputStream(resourceStream);

            int mapCount = dataInputStream.readInt();
            mapList = new MapDef[mapCount];

            for (int i = 0; i < mapCount; ++i) {
                mapList[i] = new MapDef();
                MapDef map = mapList[i];

                map.id = dataInputStream.readShort();
                map.flags = dataInputStream.readInt();
                map.type = dataInputStream.readByte();
                map.tilesetId = dataInputStream.readShort();
                map.layerCount = dataInputStream.readByte();

                String encodedString = dataInputStream.readUTF();
                // Row 0 becomes the ids and row 1 the positions. A result with fewer than two rows
                // throws ArrayIndexOutOfBoundsException and ends loading.
                short[][] tilesArray = this.parseShortMatrix(encodedString);
                map.npcIds = tilesArray[0];
                map.npcPositions = tilesArray[1];

                encodedString = dataInputStream.readUTF();
                tilesArray = this.parseShortMatrix(encodedString);
                map.exitIds = tilesArray[0];
                map.exitPositions = tilesArray[1];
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
            motionList = new Item[listLength];
            for (int i = 0; i < listLength; ++i) {
                motionList[i] = new Item();
                Item it = motionList[i];
                it.id = dataIn.readShort();
                it.name = dataIn.readUTF();
                it.description = dataIn.readUTF();
                byte masterFlag = dataIn.readByte();
                if (masterFlag == 0) it.isMaster = false;
                else it.isMaster = true;
                it.type = dataIn.readByte();
                String encodedString = dataIn.readUTF();
                // Same two-row split as the map loader: row 0 holds ids and row 1 holds counts,
                // for requirements, rewards and targets alike.
                short[][] tilesArray = this.parseShortMatrix(encodedString);
                it.requiredIds = tilesArray[0];
                it.requiredCounts = tilesArray[1];
                it.startNpcId = dataIn.readShort();
                it.finishNpcId = dataIn.readShort();
                encodedString = dataIn.readUTF();
                tilesArray = this.parseShortMatrix(encodedString);
                it.rewardIds = tilesArray[0];
                it.rewardCounts = tilesArray[1];
                encodedString = dataIn.readUTF();
                tilesArray = this.parseShortMatrix(encodedString);
                it.targetIds = tilesArray[0];
                it.targetCounts = tilesArray[1];
                it.finishText = dataIn.readUTF();
            }
            // The streams are closed here only after every record has been read.
            dataIn.close();
            resourceStream.close();
        } catch (Exception e) {
            Draw.handleException(e);
        }
    }

    public void loadShopDefs(String filename) {
        DataInputStream dataIn = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(filename);
            dataIn = new DataInputStream(resourceStream);

            int listLength = dataIn.readInt();
            shopList = new ShopDef[listLength];

            for (int i = 0; i < listLength; ++i) {
                shopList[i] = new ShopDef();
                ShopDef item = shopList[i];

                item.id = dataIn.readShort();
                item.name = dataIn.readUTF();
                item.hp = dataIn.readShort();
                item.mp = dataIn.readShort();
                item.attack = dataIn.readShort();
                item.defense = dataIn.readShort();
                item.speed = dataIn.readShort();
                item.luck = dataIn.readShort();
                item.level = dataIn.readByte();
                item.type = dataIn.readByte();
                item.reward = dataIn.readShort();
                item.description = dataIn.readUTF();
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

    /**
     * Lookups scan linearly and return the first entry with a matching id, so with duplicate ids
     * the earlier record wins. They return null when no id matches. The matching table must
     * already be loaded, or the scan throws NullPointerException.
     */
    public static UnitData findPlayerSlot(int id) {
        for (int i = 0; i < activePlayers.length; i++) {
            if (activePlayers[i].id == id) return activePlayers[i];
        }
        return null;
    }

    public static ItemRecord findItemSlot(int id) {
        for (int i = 0; i < playerInventory.length; i++) {
            if (playerInventory[i].id == id) return playerInventory[i];
        }
        return null;
    }

    public static MonsterRecord findNpcDef(int id) {
        for (int i = 0; i < monsterList.length; i++) {
            if (monsterList[i].id == id) return monsterList[i];
        }
        return null;
    }

    public static EquipDef findItemDef(int id) {
        for (int i = 0; i < skillList.length; i++) {
            if (skillList[i].id == id) return skillList[i];
        }
        return null;
    }

    public static ObjectDef findSkillDef(int id) {
        for (int i = 0; i < skinList.length; i++) {
            if (skinList[i].id == id) return skinList[i];
        }
        return null;
    }

    public static Item2 findMonsterDef(int id) {
        for (int i = 0; i < graphicList.length; i++) {
            if (graphicList[i].id == id) return graphicList[i];
        }
        return null;
    }

    public static MapDef findMapDef(int id) {
        for (int i = 0; i < mapList.length; i++) {
            if (mapList[i].id == id) return mapList[i];
        }
        return null;
    }

    public static Item findQuestDef(int id) {
        for (int i = 0; i < motionList.length; i++) {
            if (motionList[i].id == id) return motionList[i];
        }
        return null;
    }

    /**
     * Only slots 0 to 4 are accepted. Any other slot, or an id that matches no party member, is
     * ignored silently.
     */
    public void setSlotItem(int playerId, int slot, int itemId) {
        if (slot < 0 || slot >= 5) return;
        Player player = findPartyMember(playerId);
        if (player == null) return;
        // An unknown itemId is not rejected: null is passed on to setSlot.
        Item2 item = findMonsterDef(itemId);
        player.setSlot(slot, item);
    }

    public void setSlotAbility(int playerId, int itemId) {
        Player player = findPartyMember(playerId);
        if (player == null) return;
        // As in setSlotItem, an unknown itemId passes null to setAbility.
        Item2 item = findMonsterDef(itemId);
        player.setAbility(item);
    }

    public void setPlayerName(int playerId, String playerName) {
        UnitData pl = findPlayerSlot(playerId);
        if (pl != null)
            pl.name = playerName;
    }

    /**
     * Returns the looked-up definition even when it is null, so a caller can tell an unknown id,
     * for which nothing was added.
     */
    public Item2 addMonsterDrop(int id, int num) {
        Item2 item = findMonsterDef(id);
        if (item != null)
            activeCharacter.addItem(item, num);
        return item;
    }

    /**
     * Totals the count held by activeCharacter plus each member of activePartyList. Every element
     * of that list must be a Player, or the cast throws ClassCastException. Returns 0 for an
     * unknown id.
     */
    public int countMonsterEffects(int id) {
        Item2 item = findMonsterDef(id);
        if (item == null) return 0;
        int count = 0;
        count += activeCharacter.getItemCount(item);
        for (int i = 0; i < activePartyList.size(); i++)
            count += ((Player) activePartyList.elementAt(i)).getItemCount(item);
        return count;
    }

    public ObjectDef addSkillToBattle(int id, int num) {
        ObjectDef item = findSkillDef(id);
        if (item != null)
            activeCharacter.addObject(item, num);
        return item;
    }

    /**
     * Only activeCharacter is counted here, not the party.
     */
    public int countSkillEffects(int id) {
        ObjectDef item = findSkillDef(id);
        if (item == null) return 0;
        return activeCharacter.getObjectCount(item);
    }

    public void removeBattleEntry(int entryId) {
        activeCharacter.removeEntry(entryId);
    }

    /**
     * Returns null for an unknown quest id. Otherwise it returns the existing slot or adds a new
     * one.
     */
    public QuestSlot getTaskEntry(int itemId) {
        Item it = findQuestDef(itemId);
        if (it == null) return null;
        return getOrCreateTaskEntry(it);
    }

    /**
     * Matching is by quest id, so asking twice for the same quest returns the same QuestSlot and
     * never adds a duplicate.
     */
    public QuestSlot getOrCreateTaskEntry(Item it) {
        QuestSlot task = null;
        for (int i = 0; i < activeQuests.size(); i++) {
            task = (QuestSlot) activeQuests.elementAt(i);
            if (task.quest.id == it.id) return task;
        }
        task = new QuestSlot(it);
        // non-master quests are inserted after the last master quest
        int taskSign = 0;
        // taskSign ends as one past the index of the last master quest, or 0 when there is none.
        // Example: list [M, M, N] gives taskSign 2, so a new non-master goes to index 2, ahead of
        // the older non-master.
        for (int i = 0; i < activeQuests.size(); i++)
            if (((QuestSlot) activeQuests.elementAt(i)).quest.isMaster) taskSign = i + 1;
        System.err.println("bMaster:" + task.quest.isMaster);
        System.err.println("taskSign:" + taskSign);
        // A new master quest goes to index 0, so the newest master quest is listed first. When
        // activeQuests is filled only by this method, the master quests form a block at the front
        // and the non-master quests follow it, newest first.
        if (task.quest.isMaster) activeQuests.insertElementAt(task, 0);
        else activeQuests.insertElementAt(task, taskSign);
        return task;
    }

}
