package lib.engine.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text table (entries = the lines of a raw data entry) and a text box that wraps its text to a
 * width. In the text, '\n' and the break char end a line and the colour-toggle char ('|')
 * switches between the normal and the accent colour.
 */
public class Menu {
    /**
     * Parallel arrays indexed by laid-out line, filled by layout(); only the first lineCount slots
     * are used.
     */
    private String[] entries = new String[0];
    private String text = "";
    private int textColor;
    private int accentColor = 0xFF0000;
    private int width = 240;
    private int height = 320;
    private char breakChar = '\n';
    private char toggleChar = '|';
    private int mode;
    private int[] lineStart = new int[0];
    private int[] lineEnd = new int[0];
    private boolean[] lineAccent = new boolean[0];

    /** First visible line. */
    public int scrollY;
    /** Number of laid-out lines. */
    public int lineCount;

    public Menu() {
    }

    /** Loads UTF-8 text: the table entries and the box text. */
    public void setData(byte[] raw) {
        String s = "";
        if (raw != null) {
            try {
                s = new String(raw, "UTF-8");
            } catch (Exception e) {
                s = new String(raw);
            }
        }
        // One entry more than the number of '\n', so "" gives one empty entry and a trailing '\n'
        // gives an empty last entry.
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                count++;
            }
        }
        entries = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            // Drops a '\r' before the '\n', so CRLF and LF data give the same entries.
            int e = (end > start && s.charAt(end - 1) == '\r') ? end - 1 : end;
            entries[i] = s.substring(start, e);
            start = end + 1;
        }
        // The box gets the whole string, not one entry.
        setText(s);
    }

    /** Entry i of the table ("" if there is none). */
    public String getText(int i) {
        return (i >= 0 && i < entries.length) ? entries[i] : "";
    }

    public void setText(String s) {
        text = (s == null) ? "" : s;
        layout();
    }

    public void setColor(int text, int accent) {
        textColor = text;
        accentColor = accent;
    }

    /** Wrap width and visible height in pixels, and the char that breaks a line. */
    public void setRange(int w, int h, char lineBreak) {
        breakChar = lineBreak;
        setRange(w, h);
    }

    public void setRange(int w, int h) {
        width = w;
        height = h;
        layout();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Sets the colour-toggle char. */
    public void setToggleChar(char c) {
        toggleChar = c;
        layout();
    }

    private void layout() {
        // Each char ends at most one line, plus one final line, so length + 1 slots never
        // overflow.
        int max = text.length() + 1;
        int[] st = new int[max];
        int[] en = new int[max];
        boolean[] ac = new boolean[max];
        int n = 0;
        int start = 0;
        int w = 0;
        boolean accent = false;
        boolean startAccent = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '\r' takes no width and stays inside the line range; paint skips it too.
            if (c == '\r') {
                continue;
            }
            // A forced break ends the line before the break char and starts the next after it. The
            // next line starts in the colour in force at the break.
            if (c == '\n' || c == breakChar) {
                st[n] = start;
                en[n] = i;
                ac[n++] = startAccent;
                start = i + 1;
                startAccent = accent;
                w = 0;
                continue;
            }
            // Toggle chars take no width.
            if (c == toggleChar) {
                accent = !accent;
                continue;
            }
            int cw = charWidth(c);
            // A line is broken only once it already holds a char, so a char wider than the box
            // still gets a line of its own. Breaks fall on any char, not on word boundaries.
            if (w + cw > width && i > start) {
                st[n] = start;
                en[n] = i;
                ac[n++] = startAccent;
                start = i;
                startAccent = accent;
                w = 0;
            }
            w += cw;
        }
        // Text ending in a break yields no empty last line.
        if (start < text.length()) {
            st[n] = start;
            en[n] = text.length();
            ac[n++] = startAccent;
        }
        lineStart = st;
        lineEnd = en;
        lineAccent = ac;
        lineCount = n;
    }

    /**
     * Draws the lines from scrollY that fit the visible height. g null = Game.graphics. The anchor
     * places the box (width of setRange): HCENTER centres each line on x, RIGHT aligns it to x.
     */
    public void paint(int x, int y, Graphics g, int unused, int anchor) {
        if (g == null) {
            g = Game.graphics;
        }
        if (g == null) {
            return;
        }
        int lh = Game.lineHeight;
        int first = Math.max(0, scrollY);
        // At least one row even when height < line height, but never past the last line. Example:
        // height 320, line height 20, 30 lines, scrollY 20: min(16, 10) = 10 rows. A scrollY at or
        // past lineCount draws nothing.
        int rows = Math.min(Math.max(1, height / lh), lineCount - first);
        if (rows <= 0) {
            return;
        }
        // Vertical anchors use the height of the rows actually drawn.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= rows * lh;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= rows * lh / 2;
        }
        if (Game.font != null) {
            g.setFont(Game.font);
        }
        for (int r = 0; r < rows; r++) {
            int line = first + r;
            int s = lineStart[line];
            int e = lineEnd[line];
            int lx = x;
            // Measured like layout: toggle chars and '\r' add no width.
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int lw = 0;
                for (int i = s; i < e; i++) {
                    char c = text.charAt(i);
                    if (c != toggleChar && c != '\r') {
                        lw += charWidth(c);
                    }
                }
                lx -= ((anchor & Graphics.HCENTER) != 0) ? lw / 2 : lw;
            }
            boolean accent = lineAccent[line];
            int seg = s;
            // The bound is <= so the segment before the line end is drawn when i reaches e.
            for (int i = s; i <= e; i++) {
                // Text is split at toggle chars and '\r', so neither is drawn.
                if (i == e || text.charAt(i) == toggleChar || text.charAt(i) == '\r') {
                    if (i > seg) {
                        String part = text.substring(seg, i);
                        g.setColor(accent ? accentColor : textColor);
                        g.drawString(part, lx, y + r * lh, Graphics.TOP | Graphics.LEFT);
                        lx += stringWidth(part);
                    }
                    if (i < e && text.charAt(i) == toggleChar) {
                        accent = !accent;
                    }
                    seg = i + 1;
                }
            }
        }
    }

    /**
     * Wraps text to width pixels, at most maxLines lines. Returns [count, len1, len2, ...]; the
     * lengths cover the text in order, and the last line runs to the end of the text.
     */
    public static byte[] wrapLines(String text, int width, int maxLines) {
        // One slot per line plus the count in slot 0. Lengths are bytes, so a line must stay under
        // 128 chars to read back positive.
        byte[] out = new byte[maxLines + 1];
        int n = 0;
        int start = 0;
        int w = 0;
        // The loop stops at maxLines - 1 lines, so the last line always takes the rest of the
        // text. Example: "ab\ncd" with a wide box and maxLines 3 gives [2, 3, 2].
        for (int i = 0; i < text.length() && n < maxLines - 1; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // The length includes the '\n', so the lengths add up to the text length.
                out[++n] = (byte) (i + 1 - start);
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = charWidth(c);
            if (w + cw > width && i > start) {
                out[++n] = (byte) (i - start);
                start = i;
                w = 0;
            }
            w += cw;
        }
        if (start < text.length() && n < maxLines) {
            out[++n] = (byte) (text.length() - start);
        }
        out[0] = (byte) n;
        byte[] r = new byte[n + 1];
        System.arraycopy(out, 0, r, 0, n + 1);
        return r;
    }

    private static int charWidth(char c) {
        Font f = Game.font;
        if (f != null) {
            return f.charWidth(c);
        }
        // No font (tests without a device): a rough estimate.
        return c < 128 ? Game.lineHeight / 2 : Game.lineHeight;
    }

    private static int stringWidth(String s) {
        Font f = Game.font;
        if (f != null) {
            return f.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }
}
