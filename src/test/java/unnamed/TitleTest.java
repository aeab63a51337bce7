package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void soundPromptLeadsThroughTheLogosToTheTitleMenu() {
        Phone.start();
        Phone.waitForState(1);
        Phone.pause(500);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(2);
        assertEquals(60, GameCanvas.instance.frameIndex2);
    }
}
