package unnamed;

/**
 * The box a frame covers, relative to the point it is drawn at. Unit reads height to place
 * health bars and target arrows above a sprite.
 */
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
