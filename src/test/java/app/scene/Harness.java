package app.scene;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator with no display, the way org.microemu.app.Headless does
 * (memory RMS), then stops GameHost's frame thread so a test steps the frames itself.
 */
final class Harness {
    static final int NONE = Game.NONE;
    /**
     * The key codes the emulated device sends for the arrows, FIRE and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    static STA midlet;
    static GameCanvas intro;
    /** The intro's splash was the first thing on screen. */
    static boolean splashFirst;
    static GameHost host;

    /** Starts the emulator and STA once (the intro thread then runs on its own). */
    static synchronized void start() throws Exception {
        // One emulator and one MIDlet serve every test in the run. Later calls return at once.
        if (midlet != null) {
            return;
        }
        // Set before any AWT class loads, so the emulator runs with no window.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the MIDlet's own jar, through its class.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused, so the outside page leaves nothing running.
                return false;
            }
        };
        Common emulator = new Common(context);
        // The system class loader, so the test sees the same statics as the MIDlet.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", "app.scene.STA")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        // Game reads its font once when it loads. If it loaded with no device, it has none.
        if (Game.font == null) {
            // Game was loaded by an earlier test before there was a device: give it the font it
            // takes when it loads on one.
            Game.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            Game.lineHeight = Game.font.getHeight();
        }
        midlet = (STA) MIDletBridge.getCurrentMIDlet();
        await(() -> current() instanceof GameCanvas);
        intro = (GameCanvas) current();
        // Read at once, before the intro thread can move past the splash.
        splashFirst = (Boolean) get(null, GameCanvas.class, "splashing");
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits (up to 20 s) for the MIDlet's own threads to reach a condition. */
    static void await(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Polls every millisecond while the MIDlet's own threads run.
            Thread.sleep(1);
        }
    }

    /** Takes over the host the intro handed to: its frame thread ends, frames come from step(). */
    static synchronized GameHost capture() throws Exception {
        if (host == null) {
            await(() -> get(midlet, "host") != null);
            GameHost h = (GameHost) get(midlet, "host");
            Thread t = (Thread) get(h, "thread");
            // Stop, then join: once the thread has ended, no frame but step() can run, so the
            // statics hold still between calls.
            h.stop();
            t.join();
            host = h;
        }
        return host;
    }

    /** The whole start: intro answered "sound on", host taken over (still loading). */
    static GameHost boot() throws Exception {
        start();
        if (host == null) {
            await(() -> !(Boolean) get(null, GameCanvas.class, "splashing"));
            intro.keyPressed(SOFT_L);
        }
        return capture();
    }

    /** One frame, as the host's run() does it. */
    static void step() throws Exception {
        Method m = GameHost.class.getDeclaredMethod("frame");
        m.setAccessible(true);
        try {
            m.invoke(host);
        } catch (InvocationTargetException e) {
            // The board's own exception is thrown as it was, not wrapped.
            throw (Exception) e.getCause();
        } finally {
            // Cleared even when the frame throws, so a key is seen in one frame only.
            Game.keyCode = Game.releasedKey = NONE;
        }
    }

    static void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** Steps until c holds; returns the number of frames taken (at most max). */
    static int until(Callable<Boolean> c, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (c.call()) {
                // 0 when c already holds, with no frame stepped.
                return i;
            }
            step();
        }
        throw new AssertionError("not reached in " + max + " frames");
    }

    /** A key press and release through the canvas; the press is handled in the next frame. */
    static void press(int k) throws Exception {
        host.keyPressed(k);
        // Released before the frame, so the frame sees a press that has already ended.
        host.keyReleased(k);
        step();
    }

    static void press(int... ks) throws Exception {
        for (int k : ks) {
            press(k);
        }
    }

    /** Holds k down for n frames, then lets go. */
    static void hold(int k, int n) throws Exception {
        host.keyPressed(k);
        steps(n);
        host.keyReleased(k);
        step();
    }

    /** From wherever the last test left it to the standing main menu. */
    static MainMenu toMenu() throws Exception {
        boot();
        // State 2 is a game. Setting 20 leaves it for the menu.
        if (GameHost.state == 2) {
            GameHost.setState(20);
        }
        Dialogs.dismiss();
        if ((Boolean) get(host, "paused")) {
            press(SOFT_L);
        }
        until(() -> GameHost.state == 0, 200);
        // SOFT_R backs out of submenus, up to ten times.
        for (int i = 0; MainMenu.currentState != 2 && i < 10; i++) {
            press(SOFT_R);
            step();
        }
        until(() -> MainMenu.currentState == 2 && !(Boolean) get(host.mainMenu, "sliding"), 10);
        return host.mainMenu;
    }

    /** The save record as the RecordStore holds it. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("shengji", false);
        try {
            // Everything is saved in a single record, and this checks that there is no second one.
            assertEquals("one record", 1, rs.getNumRecords());
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The running game's board (null outside a game) and the board's own state. */
    static GameBoard board() throws Exception {
        return (GameBoard) get(host, "board");
    }

    static int boardState() throws Exception {
        return getInt(board(), "state");
    }

    /** Steps until the board is in state s; returns the frames taken. */
    static int untilBoard(int s, int max) throws Exception {
        // The host must be in a game (state 2) with a board before the board state counts.
        return until(() -> GameHost.state == 2 && board() != null && boardState() == s, max);
    }

    static Object get(Object o, String name) throws Exception {
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static int getInt(Object o, String name) throws Exception {
        // The field must be an int; any other type fails the cast.
        return (Integer) get(o, name);
    }
}
