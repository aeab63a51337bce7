package unnamed;

/**
 * A cultivation (xiuwei) tier from /xiuwei.tbd (GameCanvas.loadCultivationDefs).
 * GameCanvas.cultivationDefs is indexed by position; describeStats lists the non-zero bonuses.
 */
public class QuestSlot {
    public short id;
    public String name;
    public short maxHpBonus;
    public short maxMpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short magicAttackBonus;
    public short magicDefenseBonus;
    public byte critBonus;
    public byte dodgeBonus;
    public short reward;
    public String description;
}
