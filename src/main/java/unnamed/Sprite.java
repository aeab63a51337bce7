package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object placed on the map: NPCs, wandering monsters, event triggers and the
 * walking hero. Positions are world pixels; (x, y, width, height) is the collision box.
 */
public abstract class Sprite {

    /** Kind codes kept in type. */
    public static final int TYPE_NPC = 1;
    public static final int TYPE_MONSTER = 3;
    public static final int TYPE_TRIGGER = 4;

    /** Map-object id; scripts find NPCs by it. 0 is the player. */
    public int id;
    /** Kind: 1 NPC, 3 wandering monster (starts a battle on contact), 4 event trigger. */
    public int type;
    /** Gone from the map; every list skips it. */
    public boolean removed;
    /** Not drawn and not blocking. */
    public boolean hidden;
    /** Blocks team-0 movement when collisionMode is non-zero too. */
    public boolean solid;
    public int collisionMode;
    public int x;
    public int y;
    public int width;
    public int height;
    /** Painter's order key is y + sortOffset. */
    public int sortOffset;
    /** 0 = the hero's layer (while he is painted on top, nothing else of it is); 1 = the others. */
    public int layer;

    /** Per-tick logic. */
    public abstract void update();

    /** Draws at world position minus the camera, moved by (ox, oy). */
    public abstract void paint(Graphics g, int camX, int camY, int ox, int oy);

    /** True when the sprite is shown and its box meets the view rectangle. */
    public boolean isVisible(int camX, int camY, int w, int h) {
        if (hidden) {
            return false;
        }
        return x < camX + w && x + width > camX && y < camY + h && y + height > camY;
    }
}
