package unnamed;

import java.util.Vector;

/**
 * Party-wide wallet and bag: silver, spirit (元神), the goods bag (bagSlots[0], GoodsStack) and
 * the equipment bag (bagSlots[1], EquipStack). Stacks keep the order in which goods first came in;
 * a stack that reaches 0 is removed.
 */
public class PlayerStats {

    /** Silver. */
    public int money;
    /** Kept in the save; nothing else changes it. */
    public int playTime;
    /** Spirit (元神) points. */
    public int spirit;
    /** [0] goods stacks, [1] equipment stacks. */
    public Vector[] bagSlots = { new Vector(), new Vector() };

    /** Empty bag, no money. */
    public PlayerStats() {
    }

    /** Adds n of the goods (negative removes). */
    public void addGoods(ObjectDef goods, int n) {
        Vector bag = bagSlots[0];
        for (int i = 0; i < bag.size(); i++) {
            GoodsStack stack = (GoodsStack) bag.elementAt(i);
            if (stack.goods.id == goods.id) {
                stack.count += n;
                if (stack.count <= 0) {
                    bag.removeElementAt(i);
                }
                return;
            }
        }
        if (n > 0) {
            bag.addElement(new GoodsStack(goods, n));
        }
    }

    /** Adds n of the equipment (negative removes). */
    public void addEquipment(Item2 item, int n) {
        Vector bag = bagSlots[1];
        for (int i = 0; i < bag.size(); i++) {
            EquipStack stack = (EquipStack) bag.elementAt(i);
            if (stack.equipment.id == item.id) {
                stack.count += n;
                if (stack.count <= 0) {
                    bag.removeElementAt(i);
                }
                return;
            }
        }
        if (n > 0) {
            bag.addElement(new EquipStack(item, n));
        }
    }

    /** How many of the goods are in the bag. */
    public int getGoodsCount(ObjectDef goods) {
        Vector bag = bagSlots[0];
        for (int i = 0; i < bag.size(); i++) {
            GoodsStack stack = (GoodsStack) bag.elementAt(i);
            if (stack.goods.id == goods.id) {
                return stack.count;
            }
        }
        return 0;
    }

    /** How many of the equipment are in the bag (worn ones are not counted). */
    public int getItemCount(Item2 item) {
        Vector bag = bagSlots[1];
        for (int i = 0; i < bag.size(); i++) {
            EquipStack stack = (EquipStack) bag.elementAt(i);
            if (stack.equipment.id == item.id) {
                return stack.count;
            }
        }
        return 0;
    }

    /** Throws away the whole goods stack with this goods id. */
    public void removeGoods(int id) {
        Vector bag = bagSlots[0];
        for (int i = 0; i < bag.size(); i++) {
            if (((GoodsStack) bag.elementAt(i)).goods.id == id) {
                bag.removeElementAt(i);
                return;
            }
        }
    }

    /** Goods as {id, count, id, count, ...}; null when the bag holds none. */
    public int[] getGoods() {
        Vector bag = bagSlots[0];
        if (bag.isEmpty()) {
            return null;
        }
        int[] out = new int[bag.size() * 2];
        for (int i = 0; i < bag.size(); i++) {
            GoodsStack stack = (GoodsStack) bag.elementAt(i);
            out[i * 2] = stack.goods.id;
            out[i * 2 + 1] = stack.count;
        }
        return out;
    }

    /** Equipment as {id, count, id, count, ...}; null when the bag holds none. */
    public int[] getEquipments() {
        Vector bag = bagSlots[1];
        if (bag.isEmpty()) {
            return null;
        }
        int[] out = new int[bag.size() * 2];
        for (int i = 0; i < bag.size(); i++) {
            EquipStack stack = (EquipStack) bag.elementAt(i);
            out[i * 2] = stack.equipment.id;
            out[i * 2 + 1] = stack.count;
        }
        return out;
    }
}
