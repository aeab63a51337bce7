package unnamed;

/**
 * An enemy definition from /enemy.tbd (GameCanvas.loadEnemyDefs). An Encounter looks it up by id;
 * a battle Unit is built from it and keeps it as Unit.monster.
 */
public class MonsterRecord {
    public short id;
    public String name;
    /** Name of the battle animation, /action/&lt;spritePath&gt;.a2. */
    public String spritePath;
    /** Image names of the battle animation, read as one ';'-separated string. */
    public String[] imageNames;
    public int exp;
    public short hp;
    public short mp;
    public short attack;
    public byte level;
    public short defense;
    public byte speed;
    /** Spirit (magic attack). */
    public short magic;
    /** Magic defense. */
    public short resistance;
    public byte element;
    public short gold;
    public byte hitRate;
    /** Percent chance that a hit does double damage. */
    public byte critRate;
    /** Percent chance that a hit on this monster does no damage. */
    public byte dodgeRate;
    public byte dropRate;
    /** Id of the /drop.tbd record that gives this monster's money, exp and drops. */
    public byte dropTableId;
    public byte aiType;
    public byte imageId;
    /** Multiplier on the monster's attack damage. */
    public byte scale;
    /**
     * AI tiers, one entry per ';' group of the record's group string "T,R|id,w,id,w;...".
     * hpThresholds[g] is T, the percent of maxHp at or below which tier g applies; skillRates[g]
     * is R, the percent chance to cast a skill instead of attacking.
     */
    public byte[] hpThresholds;
    public byte[] skillRates;
    /** Per tier, the skill ids (indexes into GameCanvas.skillDefs) and their pick weights. */
    public byte[][] skillIds;
    public byte[][] skillWeights;
    public byte escapeRate;
    /** A boss is not scaled to the party's level and blocks fleeing. */
    public boolean isBoss;

    // Unit reads these as well. /enemy.tbd has no values for them, so they stay 0: monsters do not
    // stun or poison, and their stats do not grow with the rolled level.
    public int stunChance;
    public int dodgeChance;
    public int hpGrowth;
    public int attackGrowth;
    public int healGrowth;
    public int critGrowth;
    public int defenseGrowth;
}
