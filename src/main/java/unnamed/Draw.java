package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image, fill and random helpers shared by the map, menu and battle code, plus the
 * global frame counter.
 */
public class Draw {

    /** Anchor for drawString, drawImage and drawRegion: top-left. */
    public static final int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * Vertical offsets of a bouncing icon, read with (frameTick >> 1) % length so that each
     * value is held for two frames.
     */
    public static final byte[] bobOffsets = {0, -1, -2, -3, -4, -3, -2, -1};

    /** Frames since init. Advanced by tick(), once per game loop pass. The battle resets it. */
    public static int frameTick;

    private static Random rng;

    /** Scratch row for fillTranslucent and the alpha draws. */
    private static int[] rowBuffer = new int[240];

    /** Seeds the random generator and restarts the frame counter. */
    public static void init() {
        rng = new Random(System.currentTimeMillis());
        frameTick = 0;
    }

    /** Advances the frame counter. */
    public static void tick() {
        frameTick++;
    }

    /**
     * Loads an image from the jar. Images are kept in GameEngine.imageCache by path, so a second
     * load of the same path returns the same image until the cache is cleared. Returns null, after
     * logging, when the image cannot be read.
     */
    public static Image loadImage(String path) {
        Image image = (Image) GameEngine.imageCache.get(path);
        if (image != null) {
            return image;
        }
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Image not loaded: " + path);
            handleException(e);
            return null;
        }
        GameEngine.imageCache.put(path, image);
        return image;
    }

    /**
     * Uniform random number in [min, max). random(a, a) returns a, and so does any call with
     * max below min.
     */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min);
    }

    /** Uniform random number in 0..99. */
    public static int randomPercent() {
        return random(0, 100);
    }

    /**
     * Picks an index with the given weights. With alwaysPick the roll is spread over the sum of
     * the weights, so some index is always returned. Without it the weights are percentages:
     * the roll is 0..99 and -1 is returned when it falls past the total.
     */
    public static int weightedRandom(byte[] weights, boolean alwaysPick) {
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
        }
        int roll = alwaysPick ? random(0, total) : random(0, 100);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return i;
            }
        }
        return alwaysPick ? weights.length - 1 : -1;
    }

    /**
     * Fills a rectangle with an ARGB colour, blending it over what is already drawn. An alpha of
     * 0xFF is a plain fill.
     */
    public static void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] area = clip(g, x, y, w, h);
        if (area == null) {
            return;
        }
        int[] row = row(area[2]);
        for (int i = 0; i < area[2]; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < area[3]; j++) {
            g.drawRGB(row, 0, area[2], area[0], area[1] + j, area[2], 1, true);
        }
    }

    /** Draws a whole image at its top-left corner with a Sprite.TRANS_* transform. */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws a whole image with a Sprite.TRANS_* transform and an overall alpha of 0 (invisible)
     * to 255 (opaque). Pixels that are already translucent keep their relative alpha.
     */
    public static void drawImageAlpha(Graphics g, Image img, int x, int y, int transform, int alpha) {
        if (alpha >= 255) {
            drawImage(g, img, x, y, transform);
            return;
        }
        if (alpha <= 0) {
            return;
        }
        Image source = img;
        if (transform != 0) {
            source = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
        }
        drawRegionAlpha(g, source, 0, 0, source.getWidth(), source.getHeight(), x, y, alpha);
    }

    /**
     * Draws cell number frame of a strip of equal frameW x frameH cells, read left to right and
     * then top to bottom, at x,y with a Sprite.TRANS_* transform.
     */
    public static void drawImageFrame(Graphics g, Image strip, int frame, int frameW, int frameH,
            int transform, int x, int y) {
        int columns = strip.getWidth() / frameW;
        int sx = (frame % columns) * frameW;
        int sy = (frame / columns) * frameH;
        g.drawRegion(strip, sx, sy, frameW, frameH, transform, x, y, anchor);
    }

    /**
     * Draws a w x h rectangle: filled in color when fill is set, otherwise outlined in color.
     * A color2 other than -1 adds a one-pixel border in that colour.
     */
    public static void drawRectFrame(Graphics g, int x, int y, int w, int h, int color, int color2,
            boolean fill) {
        g.setColor(color);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (color2 != -1) {
            g.setColor(color2);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** True when the two rectangles share at least one pixel. */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Logs an exception that the caller recovers from. */
    public static void handleException(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Draws the digits of text from a strip of ten glyphs "0".."9", each digitWidth wide. Other
     * characters leave a blank cell. align takes the Graphics anchor flags: LEFT (or 0), HCENTER
     * or RIGHT, and TOP (or 0), VCENTER or BOTTOM.
     */
    public static void drawNumber(Graphics g, Image digits, String text, int x, int y, int digitWidth,
            int align) {
        drawNumberFaded(g, digits, text, x, y, digitWidth, align, 255);
    }

    /** drawNumber with an overall alpha of 0 (invisible) to 255 (opaque). */
    public static void drawNumberFaded(Graphics g, Image digits, String text, int x, int y,
            int digitWidth, int align, int alpha) {
        if (alpha <= 0) {
            return;
        }
        int height = digits.getHeight();
        int width = text.length() * digitWidth;
        if ((align & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((align & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                int cx = x + i * digitWidth;
                if (alpha >= 255) {
                    g.drawRegion(digits, digit * digitWidth, 0, digitWidth, height, 0, cx, y, anchor);
                } else {
                    drawRegionAlpha(g, digits, digit * digitWidth, 0, digitWidth, height, cx, y,
                            alpha);
                }
            }
        }
    }

    /** Draws a region of img with its alpha scaled by alpha/255, one row at a time. */
    private static void drawRegionAlpha(Graphics g, Image img, int sx, int sy, int w, int h,
            int x, int y, int alpha) {
        int[] area = clip(g, x, y, w, h);
        if (area == null) {
            return;
        }
        sx += area[0] - x;
        sy += area[1] - y;
        w = area[2];
        int[] row = row(w);
        for (int j = 0; j < area[3]; j++) {
            img.getRGB(row, 0, w, sx, sy + j, w, 1);
            for (int i = 0; i < w; i++) {
                int a = ((row[i] >>> 24) * alpha) / 255;
                row[i] = (a << 24) | (row[i] & 0xFFFFFF);
            }
            g.drawRGB(row, 0, w, area[0], area[1] + j, w, 1, true);
        }
    }

    /**
     * The part {x, y, w, h} of a rectangle inside the clip, or null when none is. drawRGB is
     * given only that part, because pixels outside the screen are refused.
     */
    private static int[] clip(Graphics g, int x, int y, int w, int h) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return null;
        }
        return new int[] { left, top, right - left, bottom - top };
    }

    /** The scratch row, grown to at least w entries. */
    private static int[] row(int w) {
        if (rowBuffer.length < w) {
            rowBuffer = new int[w];
        }
        return rowBuffer;
    }
}
