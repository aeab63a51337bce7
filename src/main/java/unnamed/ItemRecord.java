package unnamed;

/**
 * An NPC template from /npc.tbd (GameCanvas.loadNpcDefs). Map NPCs are built from it by
 * addNpcBySort, which finds it by id with GameCanvas.findNpcDef.
 */
public class ItemRecord {
    public short id;
    public String name;
    /** Name of the NPC's .a2 animation under /action/. */
    public String animationName;
    /** Image names of that animation, read as one ';'-separated string. */
    public String[] imageNames;
    /** Kind of map object the NPC becomes. */
    public byte type;
    public byte collisionMode;
}
