package unnamed;

/**
 * Cursor over the battle bag grid. The items fill the grid row by row, cols to a row; the
 * selection is an index into the bag list, row * cols + column, and always stays below the item
 * count. Only a few rows are shown at once: BattleScreen.drawSkillGrid scrolls the rows so that
 * the selected row is the last one shown.
 */
public class PageGrid {
    /** Number of items in the grid. */
    int count;
    /** Items per row. */
    int cols;
    /** Selected item index. */
    int selected;

    /**
     * rows is the number of rows shown at once; BattleScreen draws that window itself, so the
     * cursor only needs the count and the row width.
     */
    public PageGrid(int count, int rows, int cols) {
        this.count = count;
        this.cols = cols;
        this.selected = 0;
    }

    /**
     * Reads the direction keys and moves the selection: LEFT (2 or 15) and RIGHT (3 or 17) by one
     * item, across row ends, UP (0 or 13) and DOWN (1 or 19) by one row. A move that would leave
     * the items does nothing. The keys are consumed.
     */
    public void handleInput() {
        if (GameEngine.isKeyPressed(GameEngine.KEY_UP, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 2, true)) {
            if (selected - cols >= 0) {
                selected -= cols;
            }
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_DOWN, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 8, true)) {
            if (selected + cols < count) {
                selected += cols;
            }
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_LEFT, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 4, true)) {
            if (selected > 0) {
                selected--;
            }
        } else if (GameEngine.isKeyPressed(GameEngine.KEY_RIGHT, true) || GameEngine.isKeyPressed(GameEngine.KEY_NUM0 + 6, true)) {
            if (selected < count - 1) {
                selected++;
            }
        }
    }

    /**
     * Sets a new item count (the bag shrinks when the last unit of an item is used) and pulls the
     * selection back onto the last item if it fell outside. An empty grid keeps the cursor on the
     * first cell.
     */
    public void setCount(int n) {
        count = n;
        if (selected >= count) {
            selected = count - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
    }

    public int getSelected() {
        return selected;
    }

    /** Row of the selection, counted from the first row of items (not from the shown window). */
    public int getRow() {
        return selected / cols;
    }

    public int getColumn() {
        return selected % cols;
    }
}
