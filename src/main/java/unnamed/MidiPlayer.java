package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one song (a MIDI resource such as "/mid/fengmian.mid") through an MMAPI Player.
 * Music is optional: a song that cannot be opened or started is printed and dropped, and the
 * game goes on silently.
 */
public class MidiPlayer {
    /** Path of the song currently loaded. */
    public String resourcePath;
    Player player;

    public MidiPlayer(String path, String mime, boolean loop) {
        load(path, mime, loop);
    }

    /**
     * Releases the current song and loads the resource at path, ready to start. With loop set
     * it repeats until stopped.
     */
    public void load(String path, String mime, boolean loop) {
        close();
        resourcePath = path;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                throw new MediaException("missing " + path);
            }
            player = Manager.createPlayer(in, mime);
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    /**
     * Sets the volume, 0 (silent) to 100.
     */
    public void setVolume(int level) {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    /**
     * Starts the song; a song already playing goes on undisturbed (the title calls this every
     * frame).
     */
    public void play() {
        if (player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Stops the song and releases the player.
     */
    public void close() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
        }
        player.close();
        player = null;
    }
}
