package unnamed;

/**
 * How a text box draws its text: the text colour, the colour of the outline or shadow, and the
 * draw mode. The mode is the last argument of GameFont.drawText: 0 plain, 1 outlined,
 * 2 shadowed.
 */
public class TextStyle {

    /** Text colour, 0xRRGGBB. */
    public int color;

    /** Outline or shadow colour, 0xRRGGBB. Not used in mode 0. */
    public int outlineColor;

    /** GameFont.MODE_PLAIN, MODE_OUTLINE or MODE_SHADOW. */
    public byte mode;

    public TextStyle(int color, int outlineColor, byte mode) {
        this.color = color;
        this.outlineColor = outlineColor;
        this.mode = mode;
    }
}
