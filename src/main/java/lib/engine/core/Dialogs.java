package lib.engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * Modal message, yes/no and choice boxes. Scenes open them and read the latched answer on a
 * later frame; the host feeds keys with update(key) and draws them with paint(g) every frame.
 */
public class Dialogs {
    private static final int NONE = 0;
    private static final int MESSAGE = 1;
    private static final int CONFIRM = 2;
    private static final int CHOICE = 3;

    private static int type = NONE;
    private static int timer;
    private static boolean accepted;
    private static boolean declined;
    private static int selection;
    private static String title;
    private static String yesLabel;
    private static String noLabel;
    private static String[] items;
    private static final Menu box = new Menu();

    public Dialogs() {
    }

    /** True while a box is on screen. */
    public static boolean isActive() {
        return type != NONE;
    }

    /** True once a confirm or choice was accepted, until dismiss(). */
    public static boolean isAccepted() {
        return accepted;
    }

    /** True once a confirm was declined, until dismiss(). */
    public static boolean isDeclined() {
        return declined;
    }

    /** Clears the box and its answer. */
    public static void dismiss() {
        // update() only clears type, so the answer stays readable after the box closes until a
        // scene calls this.
        type = NONE;
        accepted = false;
        declined = false;
    }

    /** Index picked in the last choice box. */
    public static int getSelection() {
        return selection;
    }

    /** Message box for frames frames; -1 = until a key. */
    public static void showMessage(String text, int frames) {
        open(MESSAGE, text);
        timer = frames;
    }

    /** Yes/no box; yes is the left soft key (or fire / 5), no the right soft key. */
    public static void showConfirm(String text, String yes, String no) {
        open(CONFIRM, text);
        yesLabel = yes;
        noLabel = no;
    }

    /** List box; up/down move, the left soft key (or fire / 5) picks. */
    public static void showChoice(String text, String[] list) {
        open(CHOICE, text);
        items = (list == null) ? new String[0] : list;
        selection = 0;
    }

    private static void open(int t, String text) {
        type = t;
        title = (text == null) ? "" : text;
        accepted = false;
        // Clears the answer of the previous box so it cannot be read as this one's.
        declined = false;
        box.setColor(0, 0xFF0000);
        box.setRange(180, 320, '\\');
        box.setText(title);
        box.scrollY = 0;
    }

    /** Host only: handles this frame's key (Game.NONE = none) and counts down a timed message. */
    public static void update(int key) {
        // These are the same codes the confirm and choice comments name: left soft key, fire and
        // 5.
        boolean accept = key == -6 || key == -5 || key == 53;
        switch (type) {
            case MESSAGE:
                // Any key closes a message. Only a positive timer counts down, so -1 or 0 waits
                // for a key. With 3 frames and no key, the box closes on the third update.
                if (key != Game.NONE || (timer > 0 && --timer == 0)) {
                    type = NONE;
                }
                break;
            case CONFIRM:
                if (accept) {
                    type = NONE;
                    accepted = true;
                } else if (key == -7) {
                    type = NONE;
                    declined = true;
                }
                break;
            case CHOICE:
                int n = items.length;
                if (key == -1 || key == 50) {
                    // Adding n - 1 keeps the value non-negative, so moving up from 0 of 4 wraps to
                    // 3. Math.max stops a division by zero on an empty list, where the selection
                    // stays 0.
                    selection = (selection + n - 1) % Math.max(n, 1);
                } else if (key == -2 || key == 56) {
                    selection = (selection + 1) % Math.max(n, 1);
                } else if (accept) {
                    type = NONE;
                    accepted = true;
                }
                break;
        }
    }

    /** Host only: draws the open box centred on the 240x320 screen. */
    public static void paint(Graphics g) {
        if (type == NONE || g == null) {
            return;
        }
        int lh = Game.lineHeight;
        // Three text lines plus four items at line height 18 give h = 7 * 18 + 16 = 142 and a top
        // of 160 - 71 = 89.
        int rows = box.lineCount + (type == CHOICE ? items.length : 0);
        int w = 200;
        int h = rows * lh + 16;
        int x = 120 - w / 2;
        int y = 160 - h / 2;
        // The clip is reset so the box is not cut off by whatever clip the scene left behind.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x404040);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        box.paint(120, y + 8, g, 0, Graphics.TOP | Graphics.HCENTER);
        if (Game.font != null) {
            g.setFont(Game.font);
        }
        if (type == CHOICE) {
            int iy = y + 8 + box.lineCount * lh;
            for (int i = 0; i < items.length; i++) {
                if (i == selection) {
                    g.setColor(0xFFD080);
                    g.fillRect(x + 6, iy + i * lh, w - 12, lh);
                }
                g.setColor(0);
                g.drawString(items[i], 120, iy + i * lh, Graphics.TOP | Graphics.HCENTER);
            }
            // A choice box has only the left label, because no key cancels it.
            softKeys(g, "\u786e\u5b9a", null);
        } else if (type == CONFIRM) {
            softKeys(g, yesLabel, noLabel);
        }
    }

    /* Labels at the bottom corners, over the soft keys. */
    private static void softKeys(Graphics g, String left, String right) {
        int lh = Game.lineHeight;
        if (left != null) {
            g.setColor(0);
            // Without a font the label width falls back to 40 pixels.
            g.fillRect(0, 320 - lh - 2, (Game.font != null ? Game.font.stringWidth(left) : 40) + 8, lh + 2);
            g.setColor(0xFFFFFF);
            g.drawString(left, 4, 319, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            int rw = (Game.font != null ? Game.font.stringWidth(right) : 40) + 8;
            g.setColor(0);
            g.fillRect(240 - rw, 320 - lh - 2, rw, lh + 2);
            g.setColor(0xFFFFFF);
            g.drawString(right, 236, 319, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
