/*
 * Runs the intro on its own thread: a splash for two seconds, then a menu screen that waits for
 * the left or right key to pick the sound setting, then a scripted three-slot card animation that
 * shows one script row per step. The static flags splashing, menuActive, running, paused and stage
 * are shared between paint, keyPressed, hideNotify and the run thread, and they decide which phase
 * is drawn. The constructor loads the images and the sound before it starts the thread. When the
 * run loop ends, the images are dropped, the logo pack is released and midlet.onIntroFinished is
 * called.
 */
package app.scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.engine.core.Game;
import lib.engine.core.Sound;
import lib.engine.resource.ResourcePack;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * keyPressed compares key codes directly with these: -6 resumes from pause or chooses sound on
     * in the menu, and -7 chooses sound off.
     */
    private int leftKey = -6;
    private int rightKey = -7;
    private int width;
    private int height;

    /**
     * It is static, like the other phase flags, so its value outlives this instance; keyPressed
     * clears it and the run thread checks it every 200 ms.
     */
    private static boolean menuActive = true;

    private STA midlet;
    private Image splashImage;
    private Image menuImage;
    /**
     * The constructor sets it and stopThread clears it; run never reads it, so the loop ends
     * through running, not through this field.
     */
    private volatile Thread thread;
    private static final boolean soundEnabled = true;
    /**
     * The animation loop in run continues while this is true; run clears it after the last script
     * row.
     */
    public static boolean running = true;
    private long lastFrameTime = 0;
    private static boolean splashing = true;
    /**
     * Default delay of a script row in milliseconds, and also the minimum gap run keeps between
     * the ends of two rows.
     */
    private static int frameDelay = 70;

    private Image suitIcon = null;
    private Image pointIcon = null;
    private Sound soundClip;
    private Image tableImage = null;
    private Image cardImages[];

    /**
     * Index of the script row on screen; run advances it after each row's delay and paint reads
     * it, so it goes from 0 up to script.length.
     */
    private static int stage = 0;
    /**
     * Centre x of the left, middle and right slots: 69, 121 and 173.
     */
    private int cardX[] = { 56 + 13, 56 + 65, 56 + 117 };
    private int offsets[] = { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * Second values used with image code 5, in the order paint checks them: 18 draws suitIcon, 15
     * draws cardImages[5], -2 draws pointIcon, and 0 matches none of those branches, so the slot
     * stays empty.
     */
    private int iconCodes[] = { 18, 15, -2, 0 };
    // Each row: image and frame for each of the three slots, then the delay in milliseconds
    private int script[][] = {
            { 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
            { 2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay },
            { 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay },
            { 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2 },
            { -1, iconCodes[0], -1, iconCodes[0], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[0], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[1], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[2], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[3], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[0], -1, iconCodes[0], frameDelay },
            { -1, iconCodes[0], 5, iconCodes[1], 5, iconCodes[0], frameDelay, 1 },
            { -1, iconCodes[0], 5, iconCodes[2], 5, iconCodes[1], frameDelay },
            { 5, iconCodes[0], 5, iconCodes[3], 5, iconCodes[2], frameDelay },
            { 5, iconCodes[1], 5, iconCodes[0], 5, iconCodes[3], frameDelay },
            { 5, iconCodes[2], 5, iconCodes[1], 5, iconCodes[0], frameDelay },
            { 5, iconCodes[3], 5, iconCodes[2], 5, iconCodes[1], frameDelay },
            { 5, iconCodes[0], 5, iconCodes[3], 5, iconCodes[2], frameDelay },
            { 5, iconCodes[1], 5, iconCodes[0], 5, iconCodes[3], frameDelay },
            { 5, iconCodes[2], 2, offsets[0], 5, iconCodes[0], frameDelay },
            { 5, iconCodes[3], 2, offsets[1], 5, iconCodes[1], frameDelay },
            { 5, iconCodes[0], 2, offsets[2], 5, iconCodes[2], frameDelay },
            { 5, iconCodes[1], 2, offsets[3], 5, iconCodes[3], frameDelay },
            { 5, iconCodes[2], 2, offsets[4], 5, iconCodes[0], frameDelay },
            { 5, iconCodes[3], 2, offsets[5], 5, iconCodes[1], frameDelay },

            { 3, offsets[0], 2, offsets[6], 5, iconCodes[2], frameDelay },
            { 3, offsets[1], 2, offsets[6], 5, iconCodes[3], frameDelay },
            { 3, offsets[2], 2, offsets[6], 5, iconCodes[0], frameDelay },
            { 3, offsets[3], 2, offsets[6], 5, iconCodes[1], frameDelay },
            { 3, offsets[4], 2, offsets[6], 5, iconCodes[2], frameDelay },
            { 3, offsets[5], 2, offsets[6], 5, iconCodes[3], frameDelay },

            { 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay },
            { 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay },
            { 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay },
            { 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 },
    };
    /**
     * hideNotify sets it and only the left key clears it; while it is set, paint shows the pause
     * screen and run does not advance stage.
     */
    private static boolean paused = false;

    /**
     * Width and height are fixed at 240 by 320 and are not read from the canvas. Images load
     * before the thread starts, so the first splash repaint already has its image; a failed sound
     * load prints a message and leaves soundClip null.
     */
    public GameCanvas(STA midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        width = 240;
        height = 320;
        loadImages();
        if (soundEnabled) {
            try {
                soundClip = new Sound("sndgj");
            } catch (Exception e) {
                System.out.println("load sndgj error.");
            }
        }
        Display.getDisplay(this.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * While paused, only the left key has an effect, and it resumes. In the menu, the left key
     * sets sound level 75, while the right key zeroes the volume step and the sound level. Either
     * key ends the menu loop in run.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == leftKey) {
                paused = false;
            }
            return;
        }
        if (menuActive) {
            if (keyCode == leftKey) {
                Game.soundLevel = 75;
                running = true;
                menuActive = false;
            } else if (keyCode == rightKey) {
                MainMenu.volumeStep = 0;
                Game.soundLevel = 0;
                running = true;
                menuActive = false;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void paint(Graphics g) {
        // Pause is checked first, so it covers the splash, the menu and the animation; the second
        // string is drawn in the bottom-left corner.
        if (paused) {
            g.setFont(Game.font);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            g.drawString("游戏暂停中...", width >> 1, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("继续游戏", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        g.setClip(0, 0, width, height);
        // The splash and the menu both draw splashImage at the top-left, and the menu adds
        // menuImage anchored to the bottom edge.
        if (splashing) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (menuActive) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(menuImage, 0, height, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        // Must stay ahead of the script lookups, because after the last row stage equals
        // script.length, and a repaint can come before run clears running.
        if (!running || stage >= script.length) {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // All three slots share this vertical centre.
        int cardY = 154;
        g.drawImage(tableImage, 0, 0, 0);
        for (int j = 0; j < 3; j++) {
            // Slot j reads its pair at indexes 2j and 2j+1; an image code of -1 leaves the slot
            // empty.
            if (script[stage][j << 1] == -1) {
                continue;
            }
            int x = this.cardX[j];
            // Codes 3 and 4 place the image at the left or right slot position whatever j is; for
            // example, the last row draws image 4 at x 173 from slot 0, image 2 at x 121 and image
            // 3 at x 69 from slot 2.
            if (script[stage][j << 1] == 3) {
                x = this.cardX[0];
            } else if (script[stage][j << 1] == 4) {
                x = this.cardX[2];
            }
            if (script[stage][j << 1] == 5) {
                // Icons in the middle and right slots move one pixel left, and pointIcon is also
                // drawn one pixel lower.
                int iconDx[] = new int[] { 0, -1, -1 };
                if (script[stage][(j << 1) + 1] == iconCodes[0]) {
                    g.drawImage(suitIcon, x + iconDx[j], cardY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (script[stage][(j << 1) + 1] == iconCodes[1]) {
                    // The first value of the pair is the index here, so this branch draws
                    // cardImages[5].
                    g.drawImage(cardImages[script[stage][j << 1]], x, cardY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (script[stage][(j << 1) + 1] == iconCodes[2]) {
                    g.drawImage(pointIcon, x + iconDx[j], cardY + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.drawImage(cardImages[script[stage][j << 1]], x, cardY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Only clears the reference under the canvas lock; it neither interrupts nor stops the thread
     * that is running.
     */
    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    /**
     * Phases run in order: the splash for 2000 ms, the menu repainted every 200 ms until a key
     * clears menuActive, then the script rows. The finally block also runs when an exception such
     * as an interrupted sleep escapes, so cleanup and onIntroFinished follow either way.
     */
    public final void run() {
        try {
            if (splashing) {
                repaint();
                Thread.sleep(2000);
                splashing = false;
            }
            while (menuActive) {
                repaint();
                Thread.sleep(200);
            }
            while (running) {
                // While paused, nothing sleeps or advances; the loop keeps checking until
                // keyPressed clears paused.
                if (!paused) {
                    // The sound starts once, with the first row.
                    if (stage == 0 && soundEnabled) {
                        Game.playSound(soundClip, false);
                    }
                    repaint();
                    // The sleep length is index 6 of the row: 500 ms for the first row, 1000 ms
                    // for the last and frameDelay for the others.
                    Thread.sleep(script[stage][6]);
                    stage++;
                    // elapsedTime runs from the end of the previous row and covers this row's
                    // sleep, so the top-up applies only when that sleep ended early; the first row
                    // skips it because lastFrameTime is still 0.
                    if (lastFrameTime != 0) {
                        long elapsedTime = (System.currentTimeMillis() - lastFrameTime);
                        if (elapsedTime < frameDelay) {
                            Thread.sleep(frameDelay - elapsedTime);
                        }
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // Ends the loop after the last row.
                    if (stage >= script.length) {
                        running = false;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            stopThread();
            releaseImages();
            if (Resources.logoSheet != null) {
                Resources.logoSheet.release();
            }
            midlet.onIntroFinished();
        }
    }

    /**
     * Pack image indexes: 0 table, 1 splash, 4 to 9 for cardImages 0 to 5, 10 suitIcon, 11
     * pointIcon and 12 menu. An exception prints a message and leaves every field after the
     * failing step null.
     */
    private void loadImages() {
        try {
            if (Resources.logoSheet == null) {
                Resources.logoSheet = new ResourcePack("logogj", 13, 13);
                Resources.logoSheet.load();
            }
            splashImage = Resources.logoSheet.getImage(1);
            menuImage = Resources.logoSheet.getImage(12);
            tableImage = Resources.logoSheet.getImage(0);
            cardImages = new Image[6];
            for (int i = 0; i < cardImages.length; i++) {
                cardImages[i] = Resources.logoSheet.getImage(i + 4);
            }
            suitIcon = Resources.logoSheet.getImage(10);
            pointIcon = Resources.logoSheet.getImage(11);
        } catch (Exception e) {
            System.out.println("load g+ image error.");
        }
    }

    /**
     * Called from run's finally block once the intro is over.
     */
    private void releaseImages() {
        splashImage = null;
        menuImage = null;
        tableImage = null;
        // cardImages stays null when loadImages failed before creating it.
        for (int i = 0; cardImages != null && i < cardImages.length; i++) {
            cardImages[i] = null;
        }
        cardImages = null;
        suitIcon = null;
        pointIcon = null;
        Game.release();
        soundClip = null;
    }

    /**
     * The platform calls this when the canvas is hidden; the run loop then holds its current stage
     * until the left key is pressed.
     */
    public final void hideNotify() {
        paused = true;
    }

}
