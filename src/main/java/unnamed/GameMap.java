package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map: two tile layers (lower, drawn under the sprites; upper, drawn over them), the
 * blocked flags and the camera.
 *
 * Map file: a UTF-8 text resource, "/map/" + name (a name starting with '/' is used as is).
 * Lines starting with '#' and empty lines are ignored. Keywords, in this order:
 * <pre>
 * size 20 25          columns rows
 * tile 16 16          tile width and height in pixels
 * tileset /map/t.png  tile picture, tiles numbered left to right, top to bottom; "-" = none
 * lower               then `rows` lines of `columns` characters: the lower layer
 * upper               (optional) `rows` lines: the upper layer
 * block               (optional) `rows` lines: '#' = blocked, any other character = walkable
 * </pre>
 * A tile character is '.' (no tile) or a tile number in base 62: '0'-'9' = 0-9, 'a'-'z' =
 * 10-35, 'A'-'Z' = 36-61. Without a tileset the lower layer is painted as flat colour (blocked
 * tiles and numbered tiles in two shades) so that a map works without pictures. Missing characters at
 * the end of a short line count as '.'.
 */
public class GameMap {

    static final int COLOR_GROUND = 0x4a7a3a;
    static final int COLOR_TILE = 0x6a9a5a;
    static final int COLOR_BLOCKED = 0x3a3a3a;

    /** Map size in pixels. */
    public int width;
    public int height;
    /** Tile size in pixels. */
    public int tileWidth = 16;
    public int tileHeight = 16;
    /** Map size in tiles. */
    public int columns;
    public int rows;

    /** Screen (view) size. */
    int viewW, viewH;
    /** Camera: top-left of the view in map pixels. */
    int camX, camY;
    /** Tile numbers per cell (-1 = none), [row * columns + col]. */
    short[] lower, upper;
    /** Blocked flag per cell. */
    boolean[] blocked;
    Image tileset;
    int tilesetColumns;

    public GameMap(int viewW, int viewH) {
        this.viewW = viewW;
        this.viewH = viewH;
    }

    /** Loads a map file (format above); resetCamera puts the camera back at 0,0. */
    public void load(String file, boolean resetCamera) {
        String path = file.startsWith("/") ? file : "/map/" + file;
        String[] lines = readLines(path);
        tileset = null;
        lower = upper = null;
        blocked = null;
        int i = 0;
        while (i < lines.length) {
            String line = lines[i++].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] w = words(line);
            if (w[0].equals("size")) {
                columns = Integer.parseInt(w[1]);
                rows = Integer.parseInt(w[2]);
            } else if (w[0].equals("tile")) {
                tileWidth = Integer.parseInt(w[1]);
                tileHeight = Integer.parseInt(w[2]);
            } else if (w[0].equals("tileset")) {
                if (!w[1].equals("-")) {
                    try {
                        tileset = Image.createImage(w[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (w[0].equals("lower") || w[0].equals("upper") || w[0].equals("block")) {
                short[] cells = new short[columns * rows];
                boolean[] flags = new boolean[columns * rows];
                for (int r = 0; r < rows && i < lines.length; r++) {
                    String row = lines[i++];
                    for (int c = 0; c < columns; c++) {
                        char ch = c < row.length() ? row.charAt(c) : '.';
                        cells[r * columns + c] = tileNumber(ch);
                        flags[r * columns + c] = ch == '#';
                    }
                }
                if (w[0].equals("lower")) {
                    lower = cells;
                } else if (w[0].equals("upper")) {
                    upper = cells;
                } else {
                    blocked = flags;
                }
            }
        }
        if (blocked == null) {
            blocked = new boolean[columns * rows];
        }
        width = columns * tileWidth;
        height = rows * tileHeight;
        tilesetColumns = tileset == null ? 0 : tileset.getWidth() / tileWidth;
        if (resetCamera) {
            setCamera(0, 0);
        } else {
            setCamera(camX, camY);
        }
    }

    /** '.' and unknown characters = -1; otherwise base 62. */
    static short tileNumber(char ch) {
        if (ch >= '0' && ch <= '9') {
            return (short) (ch - '0');
        }
        if (ch >= 'a' && ch <= 'z') {
            return (short) (ch - 'a' + 10);
        }
        if (ch >= 'A' && ch <= 'Z') {
            return (short) (ch - 'A' + 36);
        }
        return -1;
    }

    static String[] readLines(String path) {
        Vector v = new Vector();
        try {
            InputStream in = GameMap.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    v.addElement(line);
                    start = i + 1;
                }
            }
        } catch (Exception e) {
            System.out.println("No map: " + path);
            e.printStackTrace();
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /** Splits on spaces and tabs; an empty word is appended after the last one. */
    static String[] words(String line) {
        Vector v = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (space && start >= 0) {
                v.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        v.addElement("");
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    /** True when the tile is inside the map and not blocked. */
    public boolean isWalkable(int col, int row) {
        if (col < 0 || row < 0 || col >= columns || row >= rows) {
            return false;
        }
        return !blocked[row * columns + col];
    }

    /** Marks a tile blocked (solid) or free. */
    public void setTileFlag(int col, int row, boolean solid) {
        if (col >= 0 && row >= 0 && col < columns && row < rows) {
            blocked[row * columns + col] = solid;
        }
    }

    /** Sets the view's top-left, kept inside the map (0 when the map is smaller than the view). */
    public void setCamera(int x, int y) {
        int maxX = width - viewW;
        int maxY = height - viewH;
        camX = x > maxX ? maxX : x;
        camY = y > maxY ? maxY : y;
        if (camX < 0) {
            camX = 0;
        }
        if (camY < 0) {
            camY = 0;
        }
    }

    /** Paints the lower layer at the camera, moved by the screen offset (ox, oy). */
    public void drawBackLayer(Graphics g, int ox, int oy) {
        if (tileset == null) {
            g.setColor(COLOR_GROUND);
            g.fillRect(ox, oy, viewW, viewH);
        }
        drawLayer(g, lower, ox, oy, true);
    }

    /** Paints the upper layer (over the sprites). */
    public void drawFrontLayer(Graphics g, int ox, int oy) {
        drawLayer(g, upper, ox, oy, false);
    }

    void drawLayer(Graphics g, short[] cells, int ox, int oy, boolean ground) {
        if (cells == null || columns == 0) {
            return;
        }
        int c0 = camX / tileWidth;
        int r0 = camY / tileHeight;
        int c1 = (camX + viewW - 1) / tileWidth;
        int r1 = (camY + viewH - 1) / tileHeight;
        if (c1 >= columns) {
            c1 = columns - 1;
        }
        if (r1 >= rows) {
            r1 = rows - 1;
        }
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int k = r * columns + c;
                int dx = c * tileWidth - camX + ox;
                int dy = r * tileHeight - camY + oy;
                int tile = cells[k];
                if (tileset != null) {
                    if (tile >= 0) {
                        g.drawRegion(tileset, (tile % tilesetColumns) * tileWidth, (tile / tilesetColumns) * tileHeight,
                                tileWidth, tileHeight, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (ground) {
                    // No pictures: blocked tiles dark, tiles with a number lighter.
                    if (blocked[k]) {
                        g.setColor(COLOR_BLOCKED);
                        g.fillRect(dx, dy, tileWidth, tileHeight);
                    } else if (tile >= 0) {
                        g.setColor(COLOR_TILE);
                        g.fillRect(dx, dy, tileWidth, tileHeight);
                    }
                }
            }
        }
    }
}
