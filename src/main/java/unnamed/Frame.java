package unnamed;

/**
 * One composed picture of an animation: parts cut from the animation's images, each placed
 * relative to the anchor point the frame is drawn at. Part i takes the region
 * (sx[i], sy[i], w[i], h[i]) of image images[i] and puts its top-left corner at (dx[i], dy[i]).
 */
public class Frame {
    public byte[] images;
    public short[] sx;
    public short[] sy;
    public short[] w;
    public short[] h;
    public short[] dx;
    public short[] dy;
    /** Box around all parts, unflipped and mirrored about the anchor's vertical line. */
    public Bounds bounds;
    public Bounds flippedBounds;
}
