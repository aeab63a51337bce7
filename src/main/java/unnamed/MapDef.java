package unnamed;

/**
 * A reward table from /drop.tbd (GameCanvas.loadDropDefs): the money, exp and drops an enemy gives.
 * An Encounter holds it as rewards.
 */
public class MapDef {
    public short id;
    /** Money is random(money, money + moneyRange) when moneyRange > 0, else money. */
    public int money;
    public byte moneyRange;
    /** Exp is random(exp, exp + expRange). */
    public short exp;
    public byte expRange;
    /** Goods drops: goods ids and percent chances, one pair per ';' group. */
    public short[] itemDropIds;
    public short[] itemDropRates;
    /** Equipment drops, the same way. */
    public short[] equipDropIds;
    public short[] equipDropRates;
}
