package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Dialogue text for the portrait dialogue (state 7), wrapped into lines of at most width pixels.
 * GameCanvas shows two lines at a time and reveals them character by character by clipping
 * (drawRevealPanel), so each line is drawn on its own. Wrapping and colour markup are the same
 * as in BattlePanel.
 */
public class TextPager {

    /** Wrapped lines, in BattlePanel's line format. */
    Vector lines;
    int width;
    GameFont font;
    int[] style;

    public TextPager(String text, int width, GameFont font, TextStyle style) {
        this.width = width;
        this.font = font;
        this.style = BattlePanel.styleOf(style);
        setText(text);
    }

    /** Replaces the text and wraps it again with the same width, font and style. */
    public void setText(String text) {
        lines = BattlePanel.layoutText(text, width, font, style);
    }

    /** Drops the text once the dialogue is over. */
    public void reset() {
        lines = new Vector();
    }

    public int lineCount() {
        return lines.size();
    }

    /** Width in pixels of line `line`. */
    public int lineWidth(int line) {
        return BattlePanel.lineWidth((Vector) lines.elementAt(line), font);
    }

    /** Draws line `line` with its top-left corner at (x, y), inside the caller's clip. */
    public void drawLine(Graphics g, int line, int x, int y) {
        BattlePanel.drawLine(g, (Vector) lines.elementAt(line), font, x, y);
    }
}
