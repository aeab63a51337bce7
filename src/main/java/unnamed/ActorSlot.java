package unnamed;

/**
 * A quest the player has: its definition and its state. Elements of GameCanvas.activeQuests.
 */
public class ActorSlot {
    public Item quest;
    /** 0 created, 1 accepted, 2 complete. */
    public byte state;

    public ActorSlot(Item quest) {
        this.quest = quest;
    }
}
