package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped text box. The text is wrapped to the box width in pixels; '\n' starts a new
 * line. Colour markup {@code <c=RRGGBB,OOOOOO,mode>text</c>} draws a part of the text with
 * another colour, outline colour and mode (the three TextStyle fields, in hex, hex, decimal).
 * <p>
 * setView gives the visible height, the line pitch and the scroll mode. When the text is
 * taller than the visible height the box scrolls:
 * mode 0 never scrolls; mode 1 scrolls by itself, pixel by pixel, pausing at the top and at the
 * end and then starting over; mode 2 (and above) scrolls one line per UP/DOWN press, or turns a
 * page at a time by itself when setAdvanceMode(2) was called.
 * <p>
 * Also used by TextPager for its line layout (layoutText, lineWidth, drawLine).
 */
public class BattlePanel {

    /** Ticks the auto-scroll (mode 1) waits at the top and at the end. */
    static final int SCROLL_PAUSE = 20;
    /** Ticks an auto-advancing box (setAdvanceMode(2)) shows each page. */
    static final int PAGE_TICKS = 40;

    /** Wrapped lines; each is a Vector of runs, a run being Object[] {String, int[] style}. */
    Vector lines;
    int width;
    GameFont font;
    /** 1 centres each line in the box width, anything else aligns left. */
    byte align;
    int viewHeight;
    int lineHeight;
    int scrollMode;
    /** 2 makes a paged box turn its pages by itself. */
    int advanceMode;
    /** Lines shown at once; 0 means as many as the visible height holds. */
    int maxLines;
    int scrollY;
    int timer;

    public BattlePanel(String text, int width, GameFont font, TextStyle style, byte align) {
        this.width = width;
        this.font = font;
        this.align = align;
        this.lines = layoutText(text, width, font, styleOf(style));
        this.lineHeight = font.getHeight();
        this.viewHeight = lines.size() * lineHeight;
        this.scrollMode = 0;
    }

    /**
     * Sets the visible height in pixels, the line pitch and the scroll mode (0 static, 1 auto
     * scroll, 2 scroll by keys or, with setAdvanceMode(2), page by itself). Resets the scroll.
     */
    public void setView(int viewHeight, int lineHeight, int mode) {
        this.viewHeight = viewHeight;
        this.lineHeight = lineHeight;
        this.scrollMode = mode;
        this.scrollY = 0;
        this.timer = SCROLL_PAUSE;
        if (mode >= 2) {
            this.timer = 0;
        }
    }

    /** 2 = the box turns its pages by itself instead of waiting for UP/DOWN. */
    public void setAdvanceMode(int mode) {
        this.advanceMode = mode;
        this.timer = 0;
    }

    /** Number of lines shown at once. */
    public void setMaxLines(int n) {
        this.maxLines = n;
    }

    public int lineCount() {
        return lines.size();
    }

    public int getWidth() {
        return width;
    }

    /** Height on screen: the text height, at most the visible height (and maxLines lines). */
    public int getHeight() {
        int visible = viewHeight;
        if (maxLines > 0 && maxLines * lineHeight < visible) {
            visible = maxLines * lineHeight;
        }
        int content = lines.size() * lineHeight;
        if (content < visible) {
            return content;
        }
        return visible;
    }

    /** Per-tick scrolling; does nothing while the whole text fits. */
    public void update() {
        int visible = getHeight();
        int max = lines.size() * lineHeight - visible;
        if (max <= 0) {
            return;
        }
        if (scrollMode == 1) {
            if (timer > 0) {
                timer--;
            } else if (scrollY >= max) {
                // The end was shown for a pause: start over from the top.
                scrollY = 0;
                timer = SCROLL_PAUSE;
            } else {
                scrollY++;
                if (scrollY >= max) {
                    timer = SCROLL_PAUSE;
                }
            }
        } else if (scrollMode >= 2) {
            if (advanceMode == 2) {
                timer++;
                if (timer >= PAGE_TICKS && scrollY < max) {
                    timer = 0;
                    scrollY += visible;
                    if (scrollY > max) {
                        scrollY = max;
                    }
                }
            } else if (scrollY > 0
                    && (GameEngine.isKeyPressed(GameEngine.KEY_UP, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 2, true))) {
                // A key is taken only when the box can move that way, so a menu shown with the
                // box still gets it otherwise.
                scrollY -= lineHeight;
                if (scrollY < 0) {
                    scrollY = 0;
                }
            } else if (scrollY < max
                    && (GameEngine.isKeyPressed(GameEngine.KEY_DOWN, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 8, true))) {
                scrollY += lineHeight;
                if (scrollY > max) {
                    scrollY = max;
                }
            }
        }
    }

    /** Draws the visible part of the text with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int visible = getHeight();
        boolean clipped = lines.size() * lineHeight > visible;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clipped) {
            g.clipRect(x - 1, y, width + 2, visible);
        }
        for (int i = scrollY / lineHeight; i < lines.size(); i++) {
            int ly = y + i * lineHeight - scrollY;
            if (ly >= y + visible) {
                break;
            }
            Vector line = (Vector) lines.elementAt(i);
            int lx = x;
            if (align == 1) {
                lx = x + (width - lineWidth(line, font)) / 2;
            }
            drawLine(g, line, font, lx, ly);
        }
        if (clipped) {
            g.setClip(cx, cy, cw, ch);
        }
    }

    /** {color, outlineColor, mode} of a style; white, no outline, plain when null. */
    static int[] styleOf(TextStyle style) {
        if (style == null) {
            return new int[] { 0xFFFFFF, 0, 0 };
        }
        return new int[] { style.color, style.outlineColor, style.mode };
    }

    /**
     * Splits text into lines no wider than width pixels, breaking between characters, and at
     * '\n'. Colour markup is removed from the text and kept as the style of its run.
     */
    static Vector layoutText(String text, int width, GameFont font, int[] baseStyle) {
        Vector result = new Vector();
        Vector line = new Vector();
        StringBuffer run = new StringBuffer();
        int[] style = baseStyle;
        int lineW = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '<' && text.startsWith("<c=", i)) {
                int end = text.indexOf('>', i);
                int comma1 = text.indexOf(',', i);
                int comma2 = text.indexOf(',', comma1 + 1);
                addRun(line, run, style);
                style = new int[] { Integer.parseInt(text.substring(i + 3, comma1), 16),
                        Integer.parseInt(text.substring(comma1 + 1, comma2), 16),
                        Integer.parseInt(text.substring(comma2 + 1, end)) };
                i = end + 1;
                continue;
            }
            if (c == '<' && text.startsWith("</c>", i)) {
                addRun(line, run, style);
                style = baseStyle;
                i += 4;
                continue;
            }
            i++;
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                addRun(line, run, style);
                result.addElement(line);
                line = new Vector();
                lineW = 0;
                continue;
            }
            int cw = font.stringWidth(String.valueOf(c));
            if (lineW > 0 && lineW + cw > width) {
                addRun(line, run, style);
                result.addElement(line);
                line = new Vector();
                lineW = 0;
            }
            run.append(c);
            lineW += cw;
        }
        addRun(line, run, style);
        result.addElement(line);
        return result;
    }

    /** Moves the collected characters, if any, into line as one run and empties the buffer. */
    private static void addRun(Vector line, StringBuffer run, int[] style) {
        if (run.length() > 0) {
            line.addElement(new Object[] { run.toString(), style });
            run.setLength(0);
        }
    }

    static int lineWidth(Vector line, GameFont font) {
        int w = 0;
        for (int i = 0; i < line.size(); i++) {
            Object[] run = (Object[]) line.elementAt(i);
            w += font.stringWidth((String) run[0]);
        }
        return w;
    }

    static void drawLine(Graphics g, Vector line, GameFont font, int x, int y) {
        for (int i = 0; i < line.size(); i++) {
            Object[] run = (Object[]) line.elementAt(i);
            String s = (String) run[0];
            int[] style = (int[]) run[1];
            font.drawText(g, s, x, y, style[0], style[1], (byte) style[2]);
            x += font.stringWidth(s);
        }
    }
}
