package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from an .a2 file. The file holds no pictures: its frames refer to
 * an image table that the caller hands to load, by index.
 *
 * .a2 layout, big-endian as java.io.DataInputStream reads it:
 * <pre>
 * short width, short height       sprite box (Unit places units by it)
 * short frameCount
 *   per frame:  byte partCount
 *     per part: byte image        index into the image table
 *               short sx, sy, w, h region of that image
 *               short dx, dy       where the region's top-left goes, relative to the anchor
 * short actionCount
 *   per action: short stepCount
 *     per step: short frame       index into the frame table
 *               byte ticks        how long the frame is shown (unsigned, at least 1)
 *               byte flags        bit 0: the step's first tick is the trigger tick (the hit of
 *                                 an attack action, the release of a cast action)
 * </pre>
 * Steps are expanded on reading, so Action.frameIndices and Action.hitFrames have one entry
 * per tick. A flipped frame is mirrored about the anchor's vertical line.
 * tools/make_a2.py writes files in this layout.
 */
public class Animation {
    public int width;
    public int height;
    public Frame[] frames;
    public Action[] actions;
    Image[] images;

    /**
     * Reads the .a2 resource at path; its frames use the given images by index.
     */
    public static Animation load(String path, Image[] images) {
        InputStream in = Animation.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing " + path);
        }
        try {
            return read(in, images);
        } catch (IOException e) {
            throw new RuntimeException("bad animation " + path);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads each image path (via Image.createImage), then the .a2 resource at path.
     */
    public static Animation load(String path, String[] imagePaths) {
        Image[] images = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++) {
            try {
                images[i] = Image.createImage(imagePaths[i]);
            } catch (IOException e) {
                throw new RuntimeException("missing " + imagePaths[i]);
            }
        }
        return load(path, images);
    }

    /**
     * Reads an .a2 held in memory (an entry of the resource pack).
     */
    public static Animation load(byte[] data, Image[] images) {
        try {
            return read(new ByteArrayInputStream(data), images);
        } catch (IOException e) {
            throw new RuntimeException("bad animation data");
        }
    }

    private static Animation read(InputStream stream, Image[] images) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Animation anim = new Animation();
        anim.images = images;
        anim.width = in.readShort();
        anim.height = in.readShort();
        anim.frames = new Frame[in.readShort()];
        for (int f = 0; f < anim.frames.length; f++) {
            Frame frame = new Frame();
            int parts = in.readByte();
            frame.images = new byte[parts];
            frame.sx = new short[parts];
            frame.sy = new short[parts];
            frame.w = new short[parts];
            frame.h = new short[parts];
            frame.dx = new short[parts];
            frame.dy = new short[parts];
            // The box starts empty at the anchor and grows over every part.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int p = 0; p < parts; p++) {
                frame.images[p] = in.readByte();
                frame.sx[p] = in.readShort();
                frame.sy[p] = in.readShort();
                frame.w[p] = in.readShort();
                frame.h[p] = in.readShort();
                frame.dx[p] = in.readShort();
                frame.dy[p] = in.readShort();
                if (p == 0 || frame.dx[p] < left) {
                    left = frame.dx[p];
                }
                if (p == 0 || frame.dy[p] < top) {
                    top = frame.dy[p];
                }
                if (p == 0 || frame.dx[p] + frame.w[p] > right) {
                    right = frame.dx[p] + frame.w[p];
                }
                if (p == 0 || frame.dy[p] + frame.h[p] > bottom) {
                    bottom = frame.dy[p] + frame.h[p];
                }
            }
            frame.bounds = new Bounds(left, top, right - left, bottom - top);
            frame.flippedBounds = new Bounds(-right, top, right - left, bottom - top);
            anim.frames[f] = frame;
        }
        anim.actions = new Action[in.readShort()];
        for (int a = 0; a < anim.actions.length; a++) {
            int steps = in.readShort();
            short[] stepFrames = new short[steps];
            int[] stepTicks = new int[steps];
            byte[] stepFlags = new byte[steps];
            int total = 0;
            for (int s = 0; s < steps; s++) {
                stepFrames[s] = in.readShort();
                stepTicks[s] = in.readUnsignedByte();
                stepFlags[s] = in.readByte();
                total += stepTicks[s];
            }
            Action action = new Action();
            action.frameCount = total;
            action.frameIndices = new short[total];
            action.hitFrames = new boolean[total];
            int t = 0;
            for (int s = 0; s < steps; s++) {
                if ((stepFlags[s] & 1) != 0) {
                    action.hitFrames[t] = true;
                }
                for (int k = 0; k < stepTicks[s]; k++) {
                    action.frameIndices[t++] = stepFrames[s];
                }
            }
            anim.actions[a] = action;
        }
        return anim;
    }

    /**
     * Replaces entry index of the image table; frames using it show the new image from then on.
     */
    public void setImage(int index, Image img) {
        images[index] = img;
    }

    /**
     * Draws one frame with its anchor at (x, y), mirrored when flip is set. Parts whose image
     * is missing (a failed load) are left out.
     */
    public void paintFrame(Graphics g, Frame frame, int x, int y, boolean flip) {
        for (int p = 0; p < frame.images.length; p++) {
            Image img = images[frame.images[p]];
            if (img == null) {
                continue;
            }
            if (flip) {
                g.drawRegion(img, frame.sx[p], frame.sy[p], frame.w[p], frame.h[p],
                        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - frame.dx[p] - frame.w[p], y + frame.dy[p],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(img, frame.sx[p], frame.sy[p], frame.w[p], frame.h[p],
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + frame.dx[p], y + frame.dy[p],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The box the frame covers relative to its anchor, mirrored when flip is set.
     */
    public Bounds getFrameBounds(Frame frame, boolean flip) {
        if (flip) {
            return frame.flippedBounds;
        }
        return frame.bounds;
    }

    /**
     * Draws tick `tick` of an action. It does not loop: a tick past the end shows the last
     * frame, and a tick before the start the first.
     */
    public void paintAction(Graphics g, int action, int tick, int x, int y, boolean flip) {
        Action act = actions[action];
        if (tick >= act.frameCount) {
            tick = act.frameCount - 1;
        }
        if (tick < 0) {
            tick = 0;
        }
        paintFrame(g, frames[act.frameIndices[tick]], x, y, flip);
    }

    /**
     * Draws tick `tick` of an action, wrapping the tick around the action's length so the
     * action repeats.
     */
    public void drawLoop(Graphics g, int action, int tick, int x, int y, boolean flip) {
        Action act = actions[action];
        tick %= act.frameCount;
        if (tick < 0) {
            tick += act.frameCount;
        }
        paintFrame(g, frames[act.frameIndices[tick]], x, y, flip);
    }
}
