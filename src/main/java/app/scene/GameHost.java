package app.scene;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import lib.engine.core.Sound;
import lib.engine.gfx.Primitives;

/**
 * The main canvas after the intro. It runs the frame loop (about 70 ms a frame) into an
 * off-screen 240x320 buffer and drives GameController, MainMenu and GameBoard.
 * Host states: 5 loading, 20 back to the menu (the sweep 1 after loading, else straight on),
 * 1 sweep, 0 main menu, 2 board, 4 sound prompt, 124 exit, 125 outside page.
 */
public final class GameHost extends Canvas implements Runnable {
    public static int state;
    public static int lastState;
    private static int nextState = -1;

    public static int[] bobTable = {0, 1, 2, 1};
    public static int[] effectFrames = {0, 1, 2, 1};
    public static int popFrame;
    private static int popEnd;
    private static int slideX, slideFrom, slideTo, slidePower, slideFrames, slideStep;

    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static boolean skillHints = true;
    public static boolean chatEnabled = true;
    public static boolean expressionsEnabled = true;
    public static String musicTrack;
    private static final Hashtable sounds = new Hashtable();
    private static Sound music;

    private static String leftLabel;
    private static String rightLabel;
    private static STA midlet;

    public int mode;
    public MainMenu mainMenu;
    private final GameController controller;
    private GameBoard board;
    /**
     * 240x320, matching the soft-key captions at x 1 or 239 and y 319.
     */
    private final Image buffer = Image.createImage(240, 320);
    private volatile Thread thread;
    private volatile boolean paused;
    // Queued key events, two ints each: type (0 press, 1 repeat, 2 release) and key code
    private final int[] keys = new int[64];
    private int queued;

    public GameHost(STA midlet) {
        setFullScreenMode(true);
        GameHost.midlet = midlet;
        // MainMenu must exist before the loading screen draws (drawLoading uses its host).
        mainMenu = new MainMenu(this);
        controller = new GameController(this);
        GameController.initConfig();
        thread = new Thread(this);
        thread.start();
    }

    /** Ends the frame loop after the current frame. */
    void stop() {
        thread = null;
    }

    public void run() {
        // stop() clears thread, so the loop ends after the frame in progress.
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // A frame that throws is logged and the loop carries on.
            try {
                frame();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A key acts for one frame only, even when the frame throws.
                Game.keyCode = Game.releasedKey = Game.NONE;
            }
            repaint();
            // serviceRepaints waits for paint, so the buffer is copied before the next frame draws
            // into it.
            serviceRepaints();
            long rest = 70 - (System.currentTimeMillis() - start);
            try {
                // At least 10 ms even when a frame overruns its 70 ms, so the key and paint
                // callbacks get time.
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        Graphics g = buffer.getGraphics();
        g.setFont(Game.font);
        Game.graphics = g;
        readKeys();
        // enterState may queue a follow-up (20 to 0 or 1, 125 to 0), so states are applied until
        // none is pending.
        while (nextState >= 0) {
            enterState();
        }
        if (paused) {
            // The pause screen skips the soft keys and dialogs.
            GameController.drawPauseScreen();
            return;
        }
        // An open dialog takes this frame's key.
        if (Dialogs.isActive()) {
            Dialogs.update(Game.keyCode);
            Game.keyCode = Game.NONE;
        }
        switch (state) {
            case 0:
                mainMenu.applyPendingState();
                mainMenu.renderState(g);
                break;
            case 1:
            case 4:
            case 5:
                controller.render();
                break;
            case 2:
                // The queued state is applied first, so a state a key queues starts next frame.
                board.applyPendingState();
                board.onKeyPressed(Game.keyCode);
                board.drawFrame();
                board.updateAnimations();
                break;
        }
        drawSoftKeys(g, 15);
        // Captions are cleared after drawing, so a screen must set them every frame.
        leftLabel = rightLabel = null;
        Dialogs.paint(g);
    }

    /**
     * Hands the queued key events to Game and the board. A key pressed this frame stays held until
     * the next frame, so its release waits in the queue.
     */
    private void readKeys() {
        // Key callbacks run on the event thread and this runs on the loop thread, so both hold
        // this lock.
        synchronized (keys) {
            boolean pressed = false;
            int i = 0;
            for (; i < queued; i += 2) {
                int type = keys[i], k = keys[i + 1];
                // A release after a press in the same frame stays queued, so a quick tap still
                // reads as pressed for one frame.
                if (type == 2 && pressed) {
                    break;
                }
                if (paused) {
                    // Only the left soft key does anything while paused: it resumes.
                    if (type == 0 && k == -6) {
                        paused = false;
                        if (musicTrack != null) {
                            playMusic(musicTrack);
                        }
                    }
                    // While paused, every event is consumed rather than kept.
                    continue;
                }
                boolean onBoard = state == 2;
                if (type == 0) {
                    Game.keyCode = Game.heldKey = k;
                    pressed = true;
                } else if (type == 1) {
                    if (onBoard) {
                        board.onKeyRepeated(k);
                    }
                } else {
                    Game.releasedKey = k;
                    if (onBoard) {
                        // The board gets the held key, not the released code.
                        board.onKeyReleased(Game.heldKey);
                    }
                    Game.heldKey = Game.NONE;
                }
            }
            // Unread events move to the front. Each takes two ints, so queued stays even.
            System.arraycopy(keys, i, keys, 0, queued - i);
            queued -= i;
        }
    }

    private void queueKey(int type, int k) {
        synchronized (keys) {
            // Beyond 32 pending events, new ones are dropped.
            if (queued < keys.length) {
                keys[queued++] = type;
                keys[queued++] = k;
            }
        }
    }

    protected void keyPressed(int k) {
        queueKey(0, k);
    }

    protected void keyRepeated(int k) {
        queueKey(1, k);
    }

    protected void keyReleased(int k) {
        queueKey(2, k);
    }

    protected void hideNotify() {
        // readKeys resumes on the left soft key and restarts musicTrack.
        paused = true;
        silence();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /* ---- states ---- */

    /** Queues a host state; it takes effect at the start of the next frame. */
    public static void setState(int s) {
        nextState = s;
    }

    /** Menu items 3 and 5 and the end of loading pass a host state here: 125, 124 and 20. */
    public static void queueState(int s) {
        setState(s);
    }

    private void enterState() {
        // Lets state 20 tell whether it came from loading.
        lastState = state;
        state = nextState;
        nextState = -1;
        // Each acts only on its own state: releaseLoader on leaving 5, beginLoading on entering 5.
        controller.releaseLoader();
        controller.beginLoading();
        switch (state) {
            case 20:
                if (board != null) {
                    // The board and its images are released before the cover music starts.
                    board.release();
                    board = null;
                    GameBoard.releaseImages();
                    playMusic("cover");
                }
                setState(lastState == 5 ? 1 : 0);
                break;
            case 124:
                // destroyApp runs first, then the MIDlet reports itself ended.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            case 125:
                // The outside page has no address configured, so this goes back to the menu.
                setState(0);
                break;
        }
    }

    /** Main-menu items 0 (quick game) and 1 (career): starts a board in that mode. */
    public void startBoard(int item) {
        mode = item;
        board = new GameBoard(this);
        board.initProgress();
        board.restore();
        board.resetBubbles();
        if (mode == 1) {
            // Career mode opens on its hub; the hub's rooms then start the table.
            board.setState(30);
        }
        // Queued, so the board first runs next frame.
        setState(2);
    }

    /**
     * Called by the loading screen at 0, 10, ..., 100 percent; each step loads one part.
     * The save record is read before the settings and the board use it.
     */
    public void setProgress(int pct) {
        // Any other percentage loads nothing here.
        switch (pct) {
            case 0:
            case 10:
            case 20:
                // 0, 10 and 20 load scenes 0, 1 and 2.
                Resources.loadScene(pct / 10);
                break;
            case 30:
                try {
                    mainMenu.loadResources();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 40:
                Game.loadRecord();
                readSettings();
                break;
        }
    }

    /* ---- input and drawing helpers ---- */

    /** QWERTY t/b/f/h/g count as up/down/left/right/fire; other codes pass unchanged. */
    public static int mapKey(int raw) {
        switch (raw) {
            case 116:
                return -1;
            case 98:
                return -2;
            case 102:
                return -3;
            case 104:
                return -4;
            case 103:
                return -5;
        }
        return raw;
    }

    public static void setLeftLabel(String s) {
        leftLabel = s;
    }

    public static void setRightLabel(String s) {
        rightLabel = s;
    }

    /** Draws the soft-key captions set so far this frame (every caller passes 15). */
    public static void drawSoftKeys(Graphics g, int keys) {
        if (leftLabel != null) {
            caption(g, leftLabel, 0xFFFFFF, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            caption(g, rightLabel, 0xFFFFFF, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Draws a left soft-key caption in colour rgb. */
    public static void drawLeftCaption(String s, int rgb) {
        caption(Game.graphics, s, rgb, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static void caption(Graphics g, String s, int rgb, int anchor) {
        g.setColor(rgb);
        g.drawString(s, (anchor & Graphics.LEFT) != 0 ? 1 : 239, 319, anchor);
    }

    /** The cover background behind the menu pages (bg image 5). Every caller passes false. */
    public static void drawBackground(Graphics g, boolean unused) {
        Image img = Resources.bgSheet.getImage(5);
        if (img != null) {
            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The loading and prompt backdrop. */
    public void drawBackdrop(Graphics g) {
        drawBackground(g, false);
    }

    public static void drawSprite(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        Primitives.drawClip(img, x, y, sx, sy, w, h, anchor);
    }

    /** Sets popImage's frames: popFrame counts from from to to. */
    public static void setPopFrames(int from, int to) {
        popFrame = from;
        popEnd = to;
    }

    /** Draws img growing from its centre: false while it grows, true once it is whole. */
    public static boolean popImage(Graphics g, Image img, int x, int y, int anchor) {
        if (popFrame >= popEnd) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        int w = img.getWidth(), h = img.getHeight();
        // Sides grow as (popFrame + 1) / (popEnd + 1). With popEnd 4, frame 0 shows the middle
        // fifth and frame 3 four fifths. The max keeps at least 1 pixel.
        int cw = Math.max(1, w * (popFrame + 1) / (popEnd + 1));
        int ch = Math.max(1, h * (popFrame + 1) / (popEnd + 1));
        // A centred region of the image is shown unscaled.
        g.drawRegion(img, (w - cw) / 2, (h - ch) / 2, cw, ch, Sprite.TRANS_NONE, x, y, anchor);
        popFrame++;
        return false;
    }

    /** Sets slideImage's path: at x from y0 to y1 in frames frames, slowing with the power. */
    public static void setSlide(int x, int y0, int y1, int power, int frames) {
        slideX = x;
        slideFrom = y0;
        slideTo = y1;
        slidePower = power;
        slideFrames = frames;
        slideStep = 0;
    }

    /** Draws img on the setSlide path: false while it moves, true once it has arrived. */
    public static boolean slideImage(Graphics g, Image img, int anchor) {
        // y = to - (to - from) * ((frames - step) / frames)^power, kept in long for the powers.
        // From 0 to 100 in 4 frames with power 2 gives 0, 44, 75, 94, 100.
        long left = 1, all = 1;
        for (int i = 0; i < slidePower; i++) {
            left *= slideFrames - slideStep;
            all *= slideFrames;
        }
        // The max avoids dividing by zero when frames is 0.
        g.drawImage(img, slideX, slideTo - (int) ((slideTo - slideFrom) * left / Math.max(all, 1)), anchor);
        // true comes with the first draw at the end position.
        if (slideStep < slideFrames) {
            slideStep++;
            return false;
        }
        return true;
    }

    /* ---- audio and settings ---- */

    private static Sound sound(String name) {
        // Each name gets one Sound, which later calls reuse.
        Sound s = (Sound) sounds.get(name);
        if (s == null) {
            s = new Sound(name);
            sounds.put(name, s);
        }
        return s;
    }

    /** One-shot effect. */
    public static void playSound(String name) {
        Game.playSound(sound(name), false);
    }

    /** Loops the music track (when music is on and the volume is above 0) and remembers its name. */
    public static void playMusic(String track) {
        // The same track already playing is not restarted, only given the volume.
        if (music != null && track.equals(musicTrack)) {
            applyVolume();
            return;
        }
        silence();
        // The name is kept even with music off, so a resume or saveSettings can start it later.
        musicTrack = track;
        if (musicOn && Game.soundLevel > 0) {
            music = sound(track);
            Game.playSound(music, true);
        }
    }

    public static void silence() {
        if (music != null) {
            music.stop();
            music = null;
        }
    }

    /** Gives the playing music the current volume (stops it at 0 or with music off). */
    public static void applyVolume() {
        if (music != null && !musicOn) {
            silence();
        } else if (music != null) {
            Game.playSound(music, true);
        }
    }

    /** Volume step 0..4 from the options (MainMenu.volumeStep) to Game.soundLevel in percent. */
    public void setVolume(int step) {
        // Steps 0..4 give 0, 25, 50, 75 and 100.
        Game.soundLevel = step * 25;
    }

    /**
     * Keeps the settings in the save record, one byte each from offset 0: saved mark, skillHints
     * (Game.saveSetting(0, 1) clears it), musicOn, MainMenu.volumeStep, vibrateOn and the two GameData
     * toggles, which switch the table's chat bubbles and faces.
     */
    public void saveSettings() {
        chatEnabled = GameData.chatOption;
        expressionsEnabled = GameData.facesOption;
        // Offset 0 is 1 so that readSettings knows a record exists.
        int[] v = {1, bit(skillHints), bit(musicOn), MainMenu.volumeStep, bit(vibrateOn), bit(GameData.chatOption),
                bit(GameData.facesOption)};
        for (int i = 0; i < v.length; i++) {
            Game.save(v[i], 1, i);
        }
        // One commit after all seven bytes.
        Game.commit();
        if (musicTrack != null) {
            // Replays the track so that a change to musicOn or the volume takes effect at once.
            playMusic(musicTrack);
        }
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }

    /** Reads back what saveSettings keeps. The intro's "sound off" answer (volumeStep 0) wins over the saved level. */
    private void readSettings() {
        // Without the saved mark the defaults stay, but the chat and face flags are still copied
        // below.
        if (Game.load(1, 0) != 0) {
            skillHints = Game.load(1, 1) != 0;
            musicOn = Game.load(1, 2) != 0;
            if (Game.soundLevel > 0 && Game.load(1, 3) > 0) {
                MainMenu.volumeStep = Game.load(1, 3);
            }
            vibrateOn = Game.load(1, 4) != 0;
            GameData.chatOption = Game.load(1, 5) != 0;
            GameData.facesOption = Game.load(1, 6) != 0;
            // Keeps the options page's two check boxes in step with the loaded toggles.
            MainMenu.checked = new boolean[] {GameData.chatOption, GameData.facesOption};
        }
        chatEnabled = GameData.chatOption;
        expressionsEnabled = GameData.facesOption;
        setVolume(MainMenu.volumeStep);
    }
}
