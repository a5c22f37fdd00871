package lib.engine.core;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import lib.engine.gfx.Primitives;

/**
 * Static runtime shared by every scene: the frame's Graphics, the font, the keys of this frame,
 * random numbers, image draws, sound and the save record.
 */
public final class Game {
    /* Key value meaning "no key". */
    public static final int NONE = 268435455;
    private static final String STORE = "shengji";
    private static final int SAVE_SIZE = 128;

    /** Graphics of the current frame; the host sets it before every scene call. */
    public static Graphics graphics;
    public static Font font;
    public static int lineHeight;

    /** Key pressed this frame, key held down, key released this frame (raw MIDP codes). */
    public static int keyCode = NONE;
    public static int heldKey = NONE;
    public static int releasedKey = NONE;

    /** Master volume in percent; 0 = mute. */
    public static int soundLevel = 75;

    private static int palette;
    private static final Random rnd = new Random();
    private static final Vector played = new Vector();
    private static byte[] saveData = new byte[SAVE_SIZE];
    private static int recordId;

    static {
        // The line height must be known before any scene is built.
        try {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            lineHeight = font.getHeight();
        } catch (Throwable t) {
            // No device (plain unit tests): no font, a usable height.
            font = null;
        }
        // This also covers a font that reports a height of zero.
        if (lineHeight <= 0) {
            lineHeight = 18;
        }
    }

    private Game() {
    }

    /** Forgets the key of this frame so it is not handled again. */
    public static void resetInput() {
        keyCode = NONE;
        releasedKey = NONE;
    }

    /** Clears the screen to rgb; before graphics exists it only keeps the colour. */
    public static void clearScreen(int rgb) {
        palette = rgb;
        if (graphics != null) {
            graphics.setColor(palette);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    /** Uniform random number in [min, max], both ends included. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        // The + 1 includes max, so random(1, 6) is 1 + nextInt(6), which gives 1 to 6. Reversed or
        // equal bounds return min and never reach nextInt.
        return min + rnd.nextInt(max - min + 1);
    }

    /** Draws the w x h cell at (sx, sy) of img at x, y (top-left, no transform). */
    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
        Primitives.drawClip(img, x, y, sx, sy, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole image with a Sprite.TRANS_* transform. */
    public static void drawImage(Image img, int x, int y, int anchor, int transform) {
        if (img == null || graphics == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Horizontal mirror. */
    public static void drawImageMirror(Image img, int x, int y, int anchor) {
        drawImage(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    /** Vertical flip (the lower of two up/down arrows). */
    public static void drawImageFlipped(Image img, int x, int y, int anchor) {
        drawImage(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    /**
     * Plays s once or looping at soundLevel. With soundLevel 0 the clip is stopped instead; a
     * looping clip that is already playing only takes the new volume.
     */
    public static void playSound(Sound s, boolean loop) {
        if (s == null) {
            return;
        }
        // Muting stops a running clip instead of playing it at volume 0.
        if (soundLevel <= 0) {
            s.stop();
            return;
        }
        // Each clip is listed once so release() can close every player it ever started.
        if (!played.contains(s)) {
            played.addElement(s);
        }
        s.play(loop, soundLevel);
    }

    /** Closes the players started so far (they reopen on the next play) and frees memory. */
    public static void release() {
        for (int i = 0; i < played.size(); i++) {
            ((Sound) played.elementAt(i)).close();
        }
        // The list is emptied so closed players are not closed twice; they are listed again on the
        // next play.
        played.removeAllElements();
        System.gc();
    }

    /*
     * Save buffer. A key is (byteOffset << 4) | width; entry index sits at
     * byteOffset + index * width. Values are big-endian.
     */
    public static void save(int value, int key, int index) {
        // Key 0x52 means offset 5 and width 2, so index 3 uses bytes 11 and 12. Only the low width
        // * 8 bits of value are kept. If the entry lies past the end, the buffer grows and keeps
        // its contents.
        int width = key & 0xF;
        int off = (key >> 4) + index * width;
        if (off + width > saveData.length) {
            byte[] b = new byte[off + width];
            System.arraycopy(saveData, 0, b, 0, saveData.length);
            saveData = b;
        }
        for (int i = width - 1; i >= 0; i--) {
            saveData[off + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Reads an entry; 0 if never written. One byte comes back unsigned, four bytes signed. */
    public static int load(int key, int index) {
        int width = key & 0xF;
        int off = (key >> 4) + index * width;
        int v = 0;
        for (int i = 0; i < width; i++) {
            // Bytes past the end read as 0 without growing the buffer. Width 1 or 2 comes back
            // unsigned, for example 0xFF reads as 255. With width 4 the top byte sets the sign.
            v = (v << 8) | (off + i < saveData.length ? saveData[off + i] & 0xFF : 0);
        }
        return v;
    }

    /** Stores a one-byte setting at offset slot and writes the record. */
    public static void saveSetting(byte v, int slot) {
        // Here slot is a byte offset, not an index, and the value always takes one byte.
        save(v, (slot << 4) | 1, 0);
        commit();
    }

    /** Writes the save buffer as the one record of the store. */
    public static void commit() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // Reusing the existing id keeps the store at a single record; a record is only added
            // when the store is empty.
            if (recordId <= 0) {
                recordId = firstRecord(rs);
            }
            if (recordId > 0) {
                rs.setRecord(recordId, saveData, 0, saveData.length);
            } else {
                recordId = rs.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception e) {
            // A failure is only logged. The buffer keeps its data, so the next commit writes it
            // again.
            System.out.println("save error: " + e);
        } finally {
            close(rs);
        }
    }

    /** Reads the save record back; the host calls it once while loading. */
    public static void loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            recordId = firstRecord(rs);
            if (recordId > 0) {
                byte[] b = rs.getRecord(recordId);
                if (b != null) {
                    // The buffer only grows. A shorter record leaves the buffer's tail bytes as
                    // they were.
                    if (b.length > saveData.length) {
                        saveData = new byte[b.length];
                    }
                    System.arraycopy(b, 0, saveData, 0, b.length);
                }
            }
        } catch (Exception e) {
            System.out.println("load error: " + e);
        } finally {
            close(rs);
        }
    }

    private static int firstRecord(RecordStore rs) throws Exception {
        if (rs.getNumRecords() == 0) {
            // Record ids start at 1, so 0 means the store has no record.
            return 0;
        }
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        int id = en.hasNextElement() ? en.nextRecordId() : 0;
        en.destroy();
        return id;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
