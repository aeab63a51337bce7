/*
 * Checks that the title's row 2 hands one address to the host through platformRequest and then
 * exits the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 精 hands the more-games address to the host and exits. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheAddressAndExits() {
        GameCanvas canvas = Phone.startToTitle();
        // Two DOWNs from the starting row reach row 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, canvas.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForExit();
        assertEquals(1, Phone.requests.size());
        assertEquals("http://portal.example/go/more", Phone.requests.elementAt(0));
    }
}
