package unnamed;

/**
 * Callbacks that the script runner makes into the game. GameCanvas implements it and hands
 * itself to the ScriptRunner constructor.
 */
public interface GameListener {

    /**
     * Runs one game-specific script command. The runner handles codes 0..31 (control flow)
     * itself and passes every other code here, with the arguments still as strings.
     * Returns 0.
     */
    int runCommand(String[] args, int code);

    /** The runner phase as last reported: 0 idle or ended, 2 running, 3 stopped (stop). */
    byte getState();

    /** The runner reports its phase. */
    void setState(byte state);
}
