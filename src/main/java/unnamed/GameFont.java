package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font: a device font plus the outlined, shadowed and gradient drawing the
 * screens use. Held by GameEngine.font and GameEngine.altFont. All positions are the top-left
 * corner of the text.
 */
public class GameFont {

    /** Draw mode: the text only. */
    public static final byte MODE_PLAIN = 0;
    /** Draw mode: the text surrounded by an outline in the second colour. */
    public static final byte MODE_OUTLINE = 1;
    /** Draw mode: the text over a shadow in the second colour, offset down and right. */
    public static final byte MODE_SHADOW = 2;

    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

    /** A common CJK character; the game's text is almost all CJK, so it sets the cell width. */
    private static final char CJK_SAMPLE = '\u4E2D';

    private final Font font;

    public GameFont(Font font) {
        this.font = font;
    }

    /** Line height in pixels. */
    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Width of one CJK character, the cell size used to size dialogue boxes. Never 0. */
    public int charWidth() {
        return font.charWidth(CJK_SAMPLE);
    }

    /** Draws s in one colour. */
    public void drawText(Graphics g, String s, int x, int y, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, ANCHOR);
    }

    /**
     * Draws s in color with a one-pixel outline or shadow in outlineColor, as chosen by mode
     * (MODE_PLAIN, MODE_OUTLINE, MODE_SHADOW).
     */
    public void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, byte mode) {
        drawText(g, s, x, y, color, outlineColor, 1, mode);
    }

    /**
     * Draws s in color with an outline or shadow in outlineColor that is size pixels thick
     * (outline) or offset by size pixels (shadow), as chosen by mode.
     */
    public void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, int size,
            byte mode) {
        drawDecoration(g, s, x, y, outlineColor, size, mode);
        drawText(g, s, x, y, color);
    }

    /**
     * Draws s with a vertical colour ramp: pixel row i of the text gets rowColors[i], and rows
     * past the end of the table get its last colour. With mode 1 or 2 a black outline or shadow
     * is drawn first. The clip is restored afterwards.
     */
    public void drawGradientString(Graphics g, String s, int x, int y, int[] rowColors, byte mode) {
        drawDecoration(g, s, x, y, 0, 1, mode);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = font.stringWidth(s);
        int height = font.getHeight();
        g.setFont(font);
        for (int row = 0; row < height; row++) {
            int index = row < rowColors.length ? row : rowColors.length - 1;
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(x, y + row, width, 1);
            g.setColor(rowColors[index]);
            g.drawString(s, x, y, ANCHOR);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Splits s into lines no wider than width pixels. A '\n' always ends a line. CJK text has
     * no spaces, so a line may break after any character; inside a run of Latin text the break
     * moves back to the last space on the line when there is one.
     */
    public String[] wrap(String s, int width) {
        Vector lines = new Vector();
        int length = s.length();
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < length) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(lineStart, i));
                i++;
                lineStart = i;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > lineStart) {
                // The line is [lineStart, end) and the next one starts at next.
                int end = i;
                int next = i;
                if (c == ' ') {
                    // A space at the break is dropped rather than starting the next line.
                    next = i + 1;
                } else if (isLatin(c) && isLatin(s.charAt(i - 1)) && lastSpace > lineStart) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
                lines.addElement(s.substring(lineStart, end));
                lineStart = next;
                i = next;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
            i++;
        }
        if (lineStart < length || lines.size() == 0) {
            lines.addElement(s.substring(lineStart));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean isLatin(char c) {
        return c < 0x80 && c != ' ';
    }

    /** Draws the outline (mode 1) or the shadow (mode 2) in color. Mode 0 draws nothing. */
    private void drawDecoration(Graphics g, String s, int x, int y, int color, int size, byte mode) {
        if (mode == MODE_OUTLINE) {
            g.setFont(font);
            g.setColor(color);
            for (int dy = -size; dy <= size; dy++) {
                for (int dx = -size; dx <= size; dx++) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(s, x + dx, y + dy, ANCHOR);
                    }
                }
            }
        } else if (mode == MODE_SHADOW) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(s, x + size, y + size, ANCHOR);
        }
    }
}
