/*
 * Drives the title menu with Phone key presses against one GameCanvas that every test shares,
 * started once up to the title screen. The tests that open a screen pick an entry with select,
 * enter it with the left soft key, wait for its scene state (15 settings, 16 help, 17 about) and
 * leave with the right soft key back to state 2. This lets the next test find the title again.
 * Along the way they check volume stepping and saving, help scrolling, held keys, and the
 * landscape hold in state 45.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, settings, help and about. Each test starts and ends on the title. */
public class TitleMenuTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.startToTitle();
    }

    /**
     * Presses Down until the entry is selected; Down wraps through seven entries, so index must be
     * 0 to 6 or the loop never ends.
     */
    static void select(int index) {
        while (canvas.selectedIndex != index) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void upAndDownWrapThroughTheSevenEntries() {
        select(0);
        Phone.press(Phone.UP);
        assertEquals(6, canvas.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.selectedIndex);
    }

    @Test
    public void settingsStepTheVolumeByTwentyAndWrap() {
        select(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(15);
        // Set directly so the steps start from a known value: 80 to 100, wrap to 0 (music off),
        // then Left wraps 0 to 100 to 80 (music back on).
        canvas.volume = 80;
        Phone.press(Phone.RIGHT);
        assertEquals(100, canvas.volume);
        Phone.press(Phone.RIGHT);
        assertEquals(0, canvas.volume);
        assertNull(canvas.midiPlayer);
        Phone.press(Phone.LEFT);
        assertEquals(100, canvas.volume);
        Phone.press(Phone.LEFT);
        assertEquals(80, canvas.volume);
        assertNotNull(canvas.midiPlayer);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(2);
        // Leaving keeps the volume in the settings record.
        canvas.volume = 0;
        // Reading the record back gives 80 only if leaving the settings stored it, since the field
        // was just zeroed.
        canvas.loadRecord();
        assertEquals(80, canvas.volume);
    }

    @Test
    public void helpScrollsAndAboutShowsInThePanel() {
        select(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(16);
        BattlePanel help = canvas.editDialog;
        // The help text must be taller than the panel, or Down would have nothing to scroll.
        assertTrue(help.lineCount() * GameEngine.font.getHeight() > help.getHeight());
        int top = help.scrollY;
        Phone.press(Phone.DOWN);
        assertTrue(help.scrollY > top);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(2);

        select(5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(17);
        assertTrue(canvas.editDialog.lineCount() > 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(2);
    }

    @Test
    public void aHeldPressMovesOnePlaceAndIsNotTakenByTheNextScreen() {
        select(0);
        Phone.hold(Phone.DOWN, 300);
        assertEquals(1, canvas.selectedIndex);
        Phone.hold(Phone.UP, 300);
        assertEquals(0, canvas.selectedIndex);

        // At the end of the help text a Down is left untaken; the title does not act on it.
        select(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(16);
        BattlePanel help = canvas.editDialog;
        int top;
        // Repeats Down until scrollY no longer changes, so the final Down is left unused at the
        // bottom.
        do {
            top = help.scrollY;
            Phone.press(Phone.DOWN);
        } while (help.scrollY != top);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(2);
        // Gives a leftover Down time to reach the title, where it would move the selection off
        // entry 4.
        Phone.pause(300);
        assertEquals(4, canvas.selectedIndex);
    }

    @Test
    public void turnedToLandscapeTheGameStandsStillUntilTurnedBack() {
        select(3);
        // Width above height puts the game in state 45; a key press and another landscape size
        // leave it there, and turning back restores the title with entry 3 still selected.
        Phone.turn(320, 240);
        assertEquals(45, GameCanvas.sceneState);
        Phone.press(Phone.DOWN);
        Phone.turn(330, 240);
        assertEquals(45, GameCanvas.sceneState);
        Phone.turn(240, 320);
        assertEquals(2, GameCanvas.sceneState);
        assertEquals(3, canvas.selectedIndex);
    }
}
