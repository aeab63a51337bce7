package unnamed;

import com.zalsavel.client.DoMidlet;

import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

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

    /** The addresses the game handed to the host with platformRequest. */
    static final Vector requests = new Vector();

    static GameCanvas start() {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "com.zalsavel.client.DoMidlet" });
        waitFor(new Check() {
            public boolean holds() {
                return DoMidlet.canvas != null;
            }
        });
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return host.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return host.getLauncher();
            }

            public String getAppProperty(String key) {
                return host.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return host.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                host.notifyDestroyed(context);
            }

            public void destroyMIDletContext(MIDletContext context) {
                host.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return host.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        });
        return DoMidlet.canvas;
    }

    /** Starts the game and answers the sound prompt with the left soft key (music on). */
    static GameCanvas startToTitle() {
        GameCanvas canvas = start();
        waitForSoundPrompt();
        press(LEFT_SOFT);
        waitForState(2);
        return canvas;
    }

    /** Waits until the sound prompt takes its keys. */
    static void waitForSoundPrompt() {
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.sceneState == 1 && DoMidlet.canvas.confirmPressed;
            }
        });
    }

    static void waitForExit() {
        waitFor(new Check() {
            public boolean holds() {
                return DoMidlet.instance == null;
            }
        });
    }

    /** Taps a raw MicroEmulator key code (the press stays latched until the game reads it). */
    static void press(int keyCode) {
        DoMidlet.canvas.keyPressed(keyCode);
        DoMidlet.canvas.keyReleased(keyCode);
        pause(200);
    }

    static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game in state " + GameCanvas.sceneState);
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
