/*
 * Checks the title's quit prompt, state 19: at first its left soft key goes back to the title, but
 * after the right soft key it exits and hands an address to the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 退出游戏, the quit prompt and the channel screen. */
public class ExitTest {
    @Test
    public void quitPromptGoesBackOrOnToTheChannelScreenWhichOpensTheChannel() {
        GameCanvas canvas = Phone.startToTitle();
        Phone.press(Phone.UP);
        assertEquals(6, canvas.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        assertEquals(99, canvas.dialogResult);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(2);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key sets the result to 0, so the next left soft key exits instead of
        // going back.
        assertEquals(0, canvas.dialogResult);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForExit();
        assertEquals("http://portal.example/go/more", Phone.requests.elementAt(0));
    }
}
