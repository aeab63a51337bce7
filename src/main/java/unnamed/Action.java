package unnamed;

/**
 * One sequence of an animation, already expanded to one entry per tick: on tick t the frame
 * frameIndices[t] is shown, and hitFrames[t] marks the trigger tick (the hit of an attack
 * action, the release of a cast action).
 */
public class Action {
    /** Length of the action in ticks. */
    public int frameCount;
    public short[] frameIndices;
    public boolean[] hitFrames;
}
