package unnamed;

import com.zalsavel.client.DoMidlet;

import org.microemu.app.Headless;

/**
 * Test helper: starts DoMidlet in MicroEmulator's headless device (in the test's own class
 * loader, so the tests see the game's static fields) and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    static GameCanvas start() {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "com.zalsavel.client.DoMidlet" });
        waitFor(new Check() {
            public boolean holds() {
                return DoMidlet.canvas != null;
            }
        });
        return DoMidlet.canvas;
    }

    /** Presses and releases a raw MicroEmulator key code, giving the game loop time to read it. */
    static void press(int keyCode) {
        DoMidlet.canvas.keyPressed(keyCode);
        pause(150);
        DoMidlet.canvas.keyReleased(keyCode);
        pause(150);
    }

    static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            pause(20);
        }
    }

    static void waitForState(final int state) {
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.sceneState == state;
            }
        });
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
