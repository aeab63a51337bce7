package unnamed;

/**
 * Fixed definition of a player unit type. Unit reads spritePath, actionNames and attackSpeed from
 * it.
 */
public class UnitData {
	public short baseId;
	public String name;
	public String label;
	public String[] frameNames;
	public String spritePath;
	public String[] actionNames;
	public byte kind;
	public short baseHp;
	public short baseAttack;
	public short baseDefense;
	public short baseSpeed;
	public short baseSkill;
	public short baseCrit;
	public byte tier;
	public short cost;
	public byte element;
	public short bonusA;
	public short bonusB;
	public byte growthTier;
	public short reward;
	public byte flags;
	public byte armorClass;
	public byte speedClass;
	public byte slot;
	public byte levelCap;
	public byte rarity;
	public byte attackSpeed;
	public byte sortKey;
	public byte shape;
	public short[][] levelTable;
}
