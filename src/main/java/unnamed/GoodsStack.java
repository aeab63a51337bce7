package unnamed;

/** A bag entry: goods (ObjectDef) and how many. */
public class GoodsStack {
    public ObjectDef goods;
    public int count;

    public GoodsStack(ObjectDef goods, int count) {
        this.goods = goods;
        this.count = count;
    }

    /** Name, count and description, for the panel under the bag grid. */
    public String describe() {
        return goods.name + " ×" + count + "\n" + goods.description;
    }

    /** "name ×count". */
    public String toString() {
        return goods.name + " ×" + count;
    }
}
