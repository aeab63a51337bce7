package unnamed;

/**
 * An equipment definition from /equip.tbd (GameCanvas.loadEquipDefs), found with
 * GameCanvas.findEquipDef. Players wear up to five in their equipment slots; slot 0 is the
 * weapon, whose level picks the attack animation in battle.
 */
public class Item2 {
    public short id;
    public String name;
    public byte type;
    public byte subType;
    public int price;
    public byte[] effectIds;
    public boolean isStackable;
    public short maxStack;
    public byte level;
    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short magicAttack;
    public short magicDefense;
    public short speed;
    public short luck;
    public byte hitRate;
    public byte dodgeRate;
    public byte critRate;
    public byte iconId;
    public byte animationId;
    public byte soundId;
    public byte equipSlot;
    /** Text shown in the item panel. */
    public String description;
}
