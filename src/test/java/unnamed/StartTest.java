package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start (sound prompt, logos, title), then pause and resume. */
public class StartTest {
    @Test
    public void soundPromptTurnsMusicOnThenLogosLeadToTheTitle() {
        GameCanvas canvas = Phone.start();
        Phone.waitForSoundPrompt();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(60, canvas.volume);
        Phone.waitForState(2);
        assertTrue(GameCanvas.frameIndex > 0);
        assertEquals("fengmian", canvas.currentSong);

        // The host pauses the MIDlet; music stops until the right soft key resumes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(canvas.paused);
        assertNull(canvas.midiPlayer);
        Phone.press(Phone.OK);
        assertTrue(canvas.paused);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !GameCanvas.instance.paused;
            }
        });
        assertNotNull(canvas.midiPlayer);
        assertEquals(2, GameCanvas.sceneState);
    }
}
