package unnamed;

/**
 * A quest definition from /task.tbd (GameCanvas.loadQuestDefs), found with
 * GameCanvas.findQuestDef. Its progress is kept in an ActorSlot.
 */
public class Item {
    public short id;
    public String name;
    public String description;
    /** Main-story quest; listed before the others. */
    public boolean isMaster;
    public byte type;
    public short[] requiredIds;
    public short[] requiredCounts;
    public short startNpcId;
    public short finishNpcId;
    public short[] rewardIds;
    public short[] rewardCounts;
    public short[] targetIds;
    public short[] targetCounts;
    /** Text shown when the player looks up the current quest. */
    public String finishText;
}
