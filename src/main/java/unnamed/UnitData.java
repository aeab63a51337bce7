/*
 * Plain data record with only public fields and no behaviour: base stats, per-level growth values,
 * display strings and sprite resource names for one player unit type, plus a two-level table of
 * shorts.
 */
package unnamed;

/**
 * Fixed definition of a player unit type. Unit reads spritePath, actionNames and speedGrowth from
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
	public short baseMp;
	public short baseAttack;
	public short baseDefense;
	public short baseSkill;
	public short magicDefense;
	public byte baseSpeed;
	public short baseHit;
	public byte baseCrit;
	public short baseDodge;
	public short baseLuck;
	public byte growthTier;
	public short expGrowth;
	public byte hpGrowth;
	public byte mpGrowth;
	public byte attackGrowth;
	public byte defenseGrowth;
	public byte levelCap;
	public byte rarity;
	/**
	 * Copied by Unit.applyPlayer into attackSpeed, which multiplies the rolled damage in strike.
	 */
	public byte speedGrowth;
	public byte sortKey;
	public byte shape;
	public short[][] levelTable;
}
