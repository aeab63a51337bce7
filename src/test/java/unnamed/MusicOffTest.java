/*
 * Answers the sound prompt with the right soft key and checks that the title comes up with volume
 * 0 and no MIDI player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MusicOffTest {
    @Test
    public void rightSoftKeyAtTheSoundPromptTurnsMusicOff() {
        GameCanvas canvas = Phone.start();
        Phone.waitForSoundPrompt();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(2);
        assertEquals(0, canvas.volume);
        assertNull(canvas.midiPlayer);
    }
}
