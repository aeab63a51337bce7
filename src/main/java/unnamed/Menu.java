package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable list of text options. UP/DOWN move the selection, and the visible window of
 * rows follows it. The owner draws the highlight bar and the scrollbar (GameCanvas.drawMenuBox,
 * BattleScreen.drawList); this class draws the labels only.
 */
public class Menu {

    String[] items;
    int width;
    int lineHeight;
    /** Rows shown at once: the requested count, or fewer when the list is shorter. */
    int visibleRows;
    GameFont font;
    /** When set, moving past either end jumps to the other end; otherwise the cursor stops. */
    boolean wrap;
    int selected;
    /** Index of the item in the top visible row. */
    int first;

    public Menu(String[] items, int width, int lineHeight, int visibleRows, GameFont font) {
        this(items, width, lineHeight, visibleRows, font, false);
    }

    public Menu(String[] items, int width, int lineHeight, int visibleRows, GameFont font, boolean wrap) {
        this.items = items;
        this.width = width;
        this.lineHeight = lineHeight;
        this.font = font;
        this.wrap = wrap;
        this.visibleRows = visibleRows;
        if (this.visibleRows > items.length) {
            this.visibleRows = items.length;
        }
        this.selected = 0;
        this.first = 0;
    }

    /**
     * Reads UP (0 or 13) and DOWN (1 or 19) and moves the selection by one row. The key is
     * consumed, so a second update in the same tick does not move it again.
     */
    public void update() {
        if (items.length == 0) {
            return;
        }
        if (GameEngine.isKeyPressed(GameEngine.KEY_UP, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 2, true)) {
            if (selected > 0) {
                select(selected - 1, true);
            } else if (wrap) {
                select(items.length - 1, true);
            }
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_DOWN, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 8, true)) {
            if (selected < items.length - 1) {
                select(selected + 1, true);
            } else if (wrap) {
                select(0, true);
            }
        }
    }

    /**
     * Sets the selected index. With scroll set, the visible window moves just enough to show it.
     */
    public void select(int index, boolean scroll) {
        selected = index;
        if (scroll) {
            if (selected < first) {
                first = selected;
            } else if (selected >= first + visibleRows) {
                first = selected - visibleRows + 1;
            }
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** Row of the selection inside the visible window (0 = top row). */
    public int getSelectedRow() {
        return selected - first;
    }

    public int getItemCount() {
        return items.length;
    }

    /** Index of the item shown in the top row. */
    public int firstVisible() {
        return first;
    }

    /** Number of rows drawn. */
    public int visibleCount() {
        return visibleRows;
    }

    public int getWidth() {
        return width;
    }

    /** Height of the visible rows. */
    public int getHeight() {
        return visibleRows * lineHeight;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Draws the visible labels from (x, y), one per row, vertically centred in the row. Each style
     * array is {color, outlineColor, mode}; the selected row uses selectedStyle. Align 1 centres
     * the labels in the menu width, anything else puts them at x.
     */
    public void paint(Graphics g, int x, int y, int[] normalStyle, int[] selectedStyle, byte align) {
        int textOffset = (lineHeight - font.getHeight()) / 2;
        for (int row = 0; row < visibleRows; row++) {
            int index = first + row;
            String label = items[index];
            int[] style = normalStyle;
            if (index == selected) {
                style = selectedStyle;
            }
            int tx = x;
            if (align == 1) {
                tx = x + (width - font.stringWidth(label)) / 2;
            }
            font.drawText(g, label, tx, y + row * lineHeight + textOffset, style[0], style[1], (byte) style[2]);
        }
    }
}
