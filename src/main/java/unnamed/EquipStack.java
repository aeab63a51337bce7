package unnamed;

/** A bag entry: equipment (Item2) and how many. */
public class EquipStack {
    public Item2 equipment;
    public int count;

    public EquipStack(Item2 equipment, int count) {
        this.equipment = equipment;
        this.count = count;
    }

    /** "name ×count". */
    public String toString() {
        return equipment.name + " ×" + count;
    }
}
