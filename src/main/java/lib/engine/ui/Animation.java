/*
 * Builds a frame animation from a text resource and draws it: the constructor reads the file once,
 * takes its first line as an image pack name and parses each later line into a flat run of image,
 * x, y triples. setFrame picks a frame, and drawFrame looks the pack up by name on every draw, so
 * a pack built under that name must exist by then.
 */
package lib.engine.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.engine.core.Game;
import lib.engine.resource.ResourcePack;

/**
 * Frame animation read from /anim/dataName.txt. Line 1 names the image pack; each further line
 * is one frame made of space-separated "img,x,y" parts (image index, offset from the draw point).
 */
public class Animation {
    private String packName = "";
    private int[][] frames;
    private int frame;

    public Animation(String dataName, int frameCount) {
        // frameCount only sizes the array at first; frames the file never reaches stay null and
        // draw nothing, while extra lines grow the array.
        frames = new int[Math.max(frameCount, 0)][];
        byte[] raw = ResourcePack.readBytes("/anim/" + dataName + ".txt");
        if (raw == null) {
            return;
        }
        String s;
        try {
            s = new String(raw, "UTF-8");
        } catch (Exception e) {
            s = new String(raw);
        }
        int start = 0;
        int line = -1;
        // The <= lets the text after the last '\n' be read, so a file ending in '\n' adds one
        // more, empty frame.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String text = s.substring(start, end).trim();
            start = end + 1;
            if (line < 0) {
                packName = text;
            } else {
                // Grows to exactly line + 1 slots and copies the frames parsed so far.
                if (line >= frames.length) {
                    int[][] f = new int[line + 1][];
                    System.arraycopy(frames, 0, f, 0, frames.length);
                    frames = f;
                }
                frames[line] = parseFrame(text);
            }
            line++;
        }
    }

    /* "img,x,y img,x,y ..." to {img, x, y, img, x, y, ...}. */
    private static int[] parseFrame(String text) {
        int[] v = new int[text.length() + 1];
        int n = 0;
        int num = 0;
        boolean neg = false;
        boolean digits = false;
        // A space past the end flushes the last number; '-' marks the next number negative and any
        // other non-digit ends the current one, so "3,-2,5 4,1" gives 3, -2, 5, 4, 1.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                num = num * 10 + (c - '0');
                digits = true;
            } else if (c == '-') {
                neg = true;
            } else if (digits) {
                v[n++] = neg ? -num : num;
                num = 0;
                neg = false;
                digits = false;
            }
        }
        // Drops a trailing incomplete triple: those five numbers keep only {3, -2, 5}.
        int[] r = new int[n - n % 3];
        System.arraycopy(v, 0, r, 0, r.length);
        return r;
    }

    public void setFrame(int f) {
        frame = f;
    }

    /** Draws the current frame at x, y with a Sprite transform; palette -1 = plain colours. */
    public void drawFrame(int x, int y, int transform, int palette) {
        if (frame < 0 || frame >= frames.length || frames[frame] == null) {
            return;
        }
        ResourcePack pack = ResourcePack.find(packName);
        if (pack == null) {
            return;
        }
        int[] f = frames[frame];
        for (int i = 0; i + 2 < f.length; i += 3) {
            // With a palette the pack returns a tinted, opaque copy from its variant cache.
            Image img = palette < 0 ? pack.getImage(f[i]) : pack.getImage(f[i], (byte) palette, 100);
            Game.drawImage(img, x + f[i + 1], y + f[i + 2], Graphics.TOP | Graphics.LEFT, transform);
        }
    }
}
