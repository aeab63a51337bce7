package unnamed;

/**
 * A skill definition from /skill.tbd (GameCanvas.loadSkillDefs). Skill ids are also positions:
 * BattleScreen indexes GameCanvas.skillDefs by a monster's skill id. Players keep their learned
 * skills as a Vector of these.
 */
public class EquipDef {
    public short id;
    public String name;
    public String description;
    public String[] attributes;
    public byte type;
    public byte subType;
    public short attack;
    public short defense;
    /** Buffs: percent of the target's current stat, for buffTurns turns. */
    public byte attackBuffPercent;
    public byte defenseBuffPercent;
    public byte agilityBuffPercent;
    public byte spiritBuffPercent;
    public boolean curesPoison;
    public boolean curesSeal;
    public boolean revives;
    public boolean canEquip;
    /** Heals heal + maxHp * healPercent / 100. */
    public short heal;
    /** Qi (MP) spent to cast. */
    public short mpCost;
    public short healPercent;
    public short agilityBonus;
    /**
     * Targets: 0 one enemy, 1 and 2 all enemies, 3 one ally, 4 all allies, 5 one enemy (cursor
     * only).
     */
    public byte kind;
    public byte equipSlot;
    public int price;
    /** Frame in the /jineng icon strip. */
    public byte iconIndex;
    public byte animationId;
    public byte soundId;
    public boolean isUnique;
    public byte requiredLevel;
    public short buffTurns;
    public byte effectType;

    /**
     * Text for the panel under the skill list: the description, after the name when withName is
     * true.
     */
    public String describe(boolean withName) {
        if (withName) {
            return name + "\n" + description;
        }
        return description;
    }

    /** The list label and the "learned" line show the name. */
    public String toString() {
        return name;
    }
}
