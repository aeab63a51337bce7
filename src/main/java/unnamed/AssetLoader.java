package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads named entries from a resource pack (/res.pak).
 *
 * Pack layout, big-endian as java.io.DataInputStream reads it:
 * <pre>
 * int count
 * count times: UTF name     entry name as the callers ask for it, e.g. "/fanhui.png"
 *              int offset   where the entry's bytes start, from the start of the file
 *              int length   number of bytes
 * then the entries' bytes
 * </pre>
 * The table is read once; each entry is read from the pack when it is asked for.
 */
public class AssetLoader {
    String pakPath;
    /** Entry name to its index in offsets and lengths. */
    Hashtable entries;
    int[] offsets;
    int[] lengths;

    public AssetLoader(String pakPath) {
        this.pakPath = pakPath;
        entries = new Hashtable();
        DataInputStream in = open();
        try {
            int count = in.readInt();
            offsets = new int[count];
            lengths = new int[count];
            for (int i = 0; i < count; i++) {
                entries.put(in.readUTF(), new Integer(i));
                offsets[i] = in.readInt();
                lengths[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new RuntimeException("bad pack " + pakPath);
        } finally {
            close(in);
        }
    }

    /**
     * The raw bytes of entry name (e.g. an .a2 animation).
     */
    public byte[] loadBytes(String name) {
        Integer index = (Integer) entries.get(name);
        if (index == null) {
            throw new RuntimeException("no entry " + name + " in " + pakPath);
        }
        int i = index.intValue();
        byte[] data = new byte[lengths[i]];
        DataInputStream in = open();
        try {
            in.skipBytes(offsets[i]);
            in.readFully(data);
        } catch (IOException e) {
            throw new RuntimeException("bad entry " + name + " in " + pakPath);
        } finally {
            close(in);
        }
        return data;
    }

    /**
     * Entry name decoded as an image (a PNG entry).
     */
    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }

    private DataInputStream open() {
        InputStream stream = getClass().getResourceAsStream(pakPath);
        if (stream == null) {
            throw new RuntimeException("missing " + pakPath);
        }
        return new DataInputStream(stream);
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
