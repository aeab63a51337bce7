package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The ambient weather drawn over the map: type 0 none, 1 rain, 2 snow. Scripts switch it with
 * command 101; a chapter load and a return to the title turn it off. update runs once per frame
 * and paint draws it in screen coordinates after the map layers and before the HUD.
 */
public class Audio {

    public static final byte NONE = 0;
    public static final byte RAIN = 1;
    public static final byte SNOW = 2;

    private static final int COUNT = 40;
    private static final int RAIN_COLOR = 0xA8C8F0;
    private static final int SNOW_COLOR = 0xFFFFFF;

    /** The current effect type. */
    static byte type;

    private static final int[] px = new int[COUNT];
    private static final int[] py = new int[COUNT];
    /** Fall speed in pixels per frame; for rain also the streak length. */
    private static final int[] speed = new int[COUNT];
    /** Flake size for snow. */
    private static final int[] size = new int[COUNT];
    /** False until the particle has been placed. */
    private static final boolean[] live = new boolean[COUNT];

    /**
     * Switches to effect type at once: the particles are spread over the whole screen, as the
     * scene is already showing when a script changes the weather.
     */
    public static void startWeather(byte newType) {
        type = newType;
        for (int i = 0; i < COUNT; i++) {
            spawn(i, Draw.random(0, GameEngine.screenHeight));
        }
    }

    /**
     * Sets the effect for a newly loaded scene. The particles are dropped and new ones fall in
     * from the top edge. Type 0 turns the effect off.
     */
    public static void resetWeather(byte newType) {
        type = newType;
        for (int i = 0; i < COUNT; i++) {
            live[i] = false;
        }
    }

    /** Moves the particles one frame and brings in new ones at the top. */
    public static void update() {
        if (type == NONE) {
            return;
        }
        int width = GameEngine.screenWidth;
        int height = GameEngine.screenHeight;
        for (int i = 0; i < COUNT; i++) {
            if (!live[i]) {
                // Fresh particles start above the screen at staggered heights, so they arrive
                // a few at a time instead of as one row.
                spawn(i, -Draw.random(0, height >> 2));
                continue;
            }
            py[i] += speed[i];
            if (type == RAIN) {
                px[i] -= speed[i] >> 2;
            } else {
                // Snow drifts sideways by one pixel now and then.
                px[i] += Draw.random(-1, 2);
            }
            if (py[i] > height || px[i] < -speed[i] || px[i] > width) {
                spawn(i, -speed[i]);
            }
        }
    }

    /** Draws the particles. */
    public static void paint(Graphics g) {
        if (type == NONE) {
            return;
        }
        if (type == RAIN) {
            g.setColor(RAIN_COLOR);
            for (int i = 0; i < COUNT; i++) {
                if (live[i]) {
                    g.drawLine(px[i], py[i], px[i] - (speed[i] >> 2), py[i] + speed[i]);
                }
            }
        } else {
            g.setColor(SNOW_COLOR);
            for (int i = 0; i < COUNT; i++) {
                if (live[i]) {
                    g.fillRect(px[i], py[i], size[i], size[i]);
                }
            }
        }
    }

    /** Places particle i at a random column, at height y, with a random speed for the type. */
    private static void spawn(int i, int y) {
        // Rain leans left as it falls, so it also starts right of the screen edge.
        px[i] = Draw.random(0, GameEngine.screenWidth + (type == RAIN ? 40 : 0));
        py[i] = y;
        if (type == RAIN) {
            speed[i] = Draw.random(10, 18);
        } else {
            speed[i] = Draw.random(1, 4);
            size[i] = Draw.random(1, 4);
        }
        live[i] = true;
    }
}
