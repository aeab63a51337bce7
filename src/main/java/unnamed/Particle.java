package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sparkle of the title screen. GameCanvas spawns them in bursts (spawnParticles); each one
 * drifts upward for a short random time and is then removed. The picture is GameCanvas.dotImage
 * (/pic/dian_f.png), taken as a strip of three equal frames, one per type 0..2.
 */
public class Particle {

    static final int FRAMES = 3;

    int type;
    int x;
    int y;
    int dx;
    int dy;
    int life;
    public boolean finished;

    public Particle(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.dx = Draw.random(-1, 2);
        this.dy = -Draw.random(1, 3);
        this.life = Draw.random(8, 20);
    }

    public void update() {
        x += dx;
        y += dy;
        life--;
        if (life <= 0) {
            finished = true;
        }
    }

    /** Draws the frame centred on the particle's position, moved by the camera and an offset. */
    public void draw(Graphics g, int camX, int camY, int ox, int oy) {
        Image img = GameCanvas.dotImage;
        int fw = img.getWidth() / FRAMES;
        int fh = img.getHeight();
        g.drawRegion(img, type * fw, 0, fw, fh, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x - camX + ox - fw / 2, y - camY + oy - fh / 2, Graphics.TOP | Graphics.LEFT);
    }
}
