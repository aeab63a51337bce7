package unnamed;

/**
 * A goods (consumable) definition from /item.tbd (GameCanvas.loadGoodsDefs), found with
 * GameCanvas.findGoodsDef. The bag holds these with a count.
 */
public class ObjectDef {
    public short id;
    public String name;
    public byte type;
    /** Price. */
    public short cost;
    /**
     * Permanent stat gains when used, in the order attack, defense, speed, max HP, max MP, luck.
     * Goods with any gain cannot be used in battle.
     */
    public byte[] statGains;
    /** Restores heal + maxHp * healPercent / 100 HP and mpRestore + maxMp * mpPercent / 100 MP. */
    public short heal;
    public short healPercent;
    public short mpRestore;
    public short mpPercent;
    public byte targetType;
    public byte animationId;
    public byte soundId;
    public byte hitCount;
    public byte level;
    public byte element;
    public boolean curesPoison;
    public boolean curesSeal;
    public boolean revives;
    public boolean usableOnMap;
    /** Usable only outside battle. */
    public boolean fieldOnly;
    /** Frame in the /danyao icon strip. */
    public byte iconIndex;
    public String description;
}
