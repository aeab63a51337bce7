package unnamed;

import com.zalsavel.client.DoMidlet;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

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
                return GameCanvas.sceneState == 1 && DoMidlet.canvas.soundBarShown;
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

    /** Holds a key down for ms milliseconds, as a finger does, then lets it go. */
    static void hold(int keyCode, long ms) {
        DoMidlet.canvas.keyPressed(keyCode);
        pause(ms);
        DoMidlet.canvas.keyReleased(keyCode);
        pause(200);
    }

    /** Resizes the device's screen to w x h, as the emulator's Resize button does. */
    static void turn(int w, int h) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.getDisplayRectangle().width = display.getDisplayPaintable().width = w;
        display.getDisplayRectangle().height = display.getDisplayPaintable().height = h;
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        pause(200);
    }

    /** The text of a bubble or panel, its lines joined. */
    static String text(BattlePanel panel) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < panel.lines.size(); i++) {
            Vector line = (Vector) panel.lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                sb.append((String) ((Object[]) line.elementAt(j))[0]);
            }
        }
        return sb.toString();
    }

    /** The states the screen was painted in since recordPaints, a run of one state once: "2 4 9". */
    static final StringBuffer painted = new StringBuffer();

    /** Starts recording into painted the game's state at every repaint of the device's screen. */
    static void recordPaints() throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
        painted.setLength(0);
        ((NoUiDisplayComponent) emulator.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
            private int last = -1;

            public void repaintInvoked(MutableImage image) {
                if (GameCanvas.sceneState != last) {
                    last = GameCanvas.sceneState;
                    painted.append(painted.length() == 0 ? "" : " ").append(last);
                }
            }
        });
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
