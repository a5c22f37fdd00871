package app.scene;

import static app.scene.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import lib.engine.core.Menu;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test per job of the GUIDE, on the real program started once in the emulator. The methods
 * run in name order: the start comes first and the menu's exit item last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static boolean introFlag(String name) throws Exception {
        return (Boolean) get(null, GameCanvas.class, name);
    }

    static int item() throws Exception {
        return getInt(host.mainMenu, "currentItem");
    }

    /* A carousel key, then the slide's frames. */
    static void turn(int k, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(k);
            until(() -> !(Boolean) get(host.mainMenu, "flag"), 5);
        }
    }

    /* Opens main-menu item 0 (quick game) or 1 (career). */
    static void openGame(int item) throws Exception {
        toMenu();
        turn(RIGHT, (item - item() + 6) % 6);
        press(FIRE);
        step();
    }

    /* Plays as a player would until the board reaches state target: passes on trump, buries
       eight cards, plays the 0-key recommendation, confirms messages and the result. */
    static void playUntil(int target) throws Exception {
        for (int f = 0; boardState() != target; f++) {
            assertTrue("stuck in board state " + boardState(), f < 4000);
            int s = boardState();
            if (Dialogs.isActive() || s == 13 || s == 20 || s == 40) {
                press(FIRE);
            } else if (s == 7) {
                press(SOFT_R);
            } else if (s == 9) {
                for (int i = 0; i < 8; i++) {
                    press(UP, RIGHT);
                }
                press(FIRE);
            } else if (s == 11 && myTurn()) {
                press(48, FIRE);
            } else {
                step();
            }
        }
    }

    /* Closes the one-time tips; true once none is open. */
    static boolean closeDialogs() throws Exception {
        while (Dialogs.isActive()) {
            press(FIRE);
        }
        return true;
    }

    static boolean myTurn() throws Exception {
        return getInt(board(), "currentPlayer") == 0 && getInt(board(), "playStep") == 0;
    }

    static Board rules() throws Exception {
        return (Board) get(board(), "board");
    }

    @Test
    public void job01Start() throws Exception {
        start();
        assertTrue("splash first", splashFirst);
        await(() -> !introFlag("splashing"));
        assertTrue("sound question", introFlag("menuActive"));
        intro.keyPressed(SOFT_L);
        assertEquals(75, Game.soundLevel);
        assertFalse(introFlag("menuActive"));
        capture();
        // The card animation played every script row before the host took over.
        assertEquals(((int[][]) get(intro, "script")).length, get(null, GameCanvas.class, "stage"));
        assertSame(host, current());
        assertEquals(5, GameHost.state);
    }

    @Test
    public void job02LoadingAndTitle() throws Exception {
        boot();
        int frames = until(() -> GameHost.state != 5, 100);
        assertTrue(frames > 40);
        assertTrue((Integer) get(null, MainMenu.class, "fill_len") > 100);
        assertNull("loader released", get(null, GameController.class, "loadSheet"));
        assertEquals(1, GameHost.state);
        until(() -> GameHost.state == 0, 60);
        step();
        assertEquals("opening animation", 1, MainMenu.currentState);
        assertEquals("cover", GameHost.screenName);
        steps(3);
        assertEquals(1, MainMenu.currentState);
        press(50);
        step();
        assertEquals("press-a-key title", 0, MainMenu.currentState);
        assertEquals("end pose", 16, getInt(host.mainMenu, "p"));
        steps(4);
        assertEquals(0, MainMenu.currentState);
        press(50);
        step();
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void job03MenuCarousel() throws Exception {
        toMenu();
        int start = item();
        turn(RIGHT, 1);
        assertEquals((start + 1) % 6, item());
        turn(LEFT, start + 2);
        assertEquals("wraps", 5, item());
        // Item 3 asks the host for the outside page (125), which leads back to the menu.
        turn(LEFT, 2);
        press(FIRE);
        step();
        assertEquals(125, GameHost.lastState);
        assertEquals(0, GameHost.state);
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void job04OptionsKeptAfterRestart() throws Exception {
        toMenu();
        turn(RIGHT, (8 - item()) % 6);
        press(FIRE);
        step();
        assertEquals(3, MainMenu.currentState);
        press(RIGHT);
        assertEquals(3, MainMenu.rep);
        assertEquals(75, Game.soundLevel);
        press(DOWN, FIRE);
        assertFalse(MainMenu.checked[0]);
        assertTrue("copied only on the way out", GameData.soundEnabled);
        press(DOWN, LEFT, DOWN, RIGHT);
        assertFalse(GameHost.musicOn || GameHost.vibrateOn);
        press(SOFT_R);
        step();
        assertEquals(2, MainMenu.currentState);
        assertFalse(GameData.soundEnabled || GameHost.chatEnabled);
        // Mark, skill hints, music, volume step (GameBoard reads it as key 49), vibration, toggles.
        assertArrayEquals(new byte[] {1, 1, 0, 3, 0, 0, 1}, Arrays.copyOf(record(), 7));

        // Restart: the memory copy is dropped, the settings take their first values and the
        // loading step reads the record back.
        set(null, Game.class, "saveData", new byte[128]);
        set(null, Game.class, "recordId", 0);
        MainMenu.rep = 2;
        GameHost.musicOn = GameHost.vibrateOn = GameData.soundEnabled = true;
        GameData.musicEnabled = false;
        host.setProgress(40);
        assertEquals(3, MainMenu.rep);
        assertEquals(75, Game.soundLevel);
        assertFalse(GameHost.musicOn || GameHost.vibrateOn || GameData.soundEnabled);
        assertTrue(GameData.musicEnabled && GameHost.expressionsEnabled);
        assertFalse(MainMenu.checked[0]);

        // Back to the defaults for the jobs after this one.
        MainMenu.rep = 2;
        MainMenu.checked = new boolean[] {true, true};
        GameHost.musicOn = GameHost.vibrateOn = GameData.soundEnabled = GameData.musicEnabled = true;
        host.refresh();
        host.setVolume(2);
    }

    @Test
    public void job05HelpPagesAndScroll() throws Exception {
        MainMenu menu = toMenu();
        turn(LEFT, (item() + 2) % 6);
        press(FIRE);
        step();
        assertEquals(4, MainMenu.currentState);
        assertEquals(0, menu.modem);
        Menu first = Resources.sprite0;
        hold(DOWN, 3);
        assertEquals(3, first.scrollY);
        hold(UP, 1);
        assertEquals(2, first.scrollY);
        press(RIGHT);
        assertEquals(1, menu.modem);
        assertEquals("the page left is reset", 0, first.scrollY);
        press(LEFT, LEFT);
        assertEquals("wraps", 4, menu.modem);
        press(LEFT);
        // Page 3 fits in the box: holding down does not move it.
        hold(DOWN, 3);
        assertEquals(0, Resources.sprite4.scrollY);
        press(SOFT_R);
        step();
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void job06PauseAndResume() throws Exception {
        toMenu();
        int at = item();
        host.hideNotify();
        press(RIGHT);
        press(FIRE);
        assertEquals("keys wait while paused", at, item());
        assertEquals(2, MainMenu.currentState);
        press(SOFT_L);
        step();
        assertEquals("the resume key opens nothing", 2, MainMenu.currentState);
        turn(RIGHT, 1);
        assertEquals((at + 1) % 6, item());

        // The intro canvas pauses the same way; only the left soft key resumes it.
        intro.hideNotify();
        intro.keyPressed(SOFT_R);
        assertTrue(introFlag("paused"));
        intro.keyPressed(SOFT_L);
        assertFalse(introFlag("paused"));
    }

    @Test
    public void job07QuickGameAndJob09OneHand() throws Exception {
        openGame(0);
        untilBoard(29, 5);
        int ring = getInt(board(), "maxRounds");
        press(RIGHT);
        steps(5);
        assertEquals("the ring turned", (ring + 7) % 8, getInt(board(), "maxRounds"));
        press(SOFT_L);
        untilBoard(4, 5);
        int gold = getInt(board(), "gold");
        press(SOFT_L);
        playUntil(13);
        Board b = rules();
        for (int seat = 0; seat < 4; seat++) {
            assertEquals("every card played", 0, b.columnCounts[seat]);
        }
        assertEquals("points count in fives", 0, b.points % 5);
        int tricks = b.points, dealer = b.dealer;
        int[] levels = b.teamLevels.clone();
        playUntil(40);
        assertTrue("kitty points added", b.points >= tricks);
        playUntil(5);
        assertTrue("a level went up or the deal moved",
                !Arrays.equals(levels, b.teamLevels) || dealer != b.dealer);
        assertEquals("no gold in a quick game", gold, getInt(board(), "gold"));
    }

    @Test
    public void job08CareerRoomReliefAndFee() throws Exception {
        openGame(1);
        untilBoard(30, 20);
        assertEquals("fresh save", 0, getInt(board(), "gold"));
        press(FIRE);
        untilBoard(31, 5);
        press(FIRE);
        assertTrue("no gold for the fee: relief offered", Dialogs.isActive());
        press(SOFT_L);
        step();
        assertEquals(5, getInt(board(), "gold"));
        press(FIRE);
        untilBoard(4, 20);
        closeDialogs();
        press(SOFT_L);
        assertEquals("room 0 costs 1", 4, getInt(board(), "gold"));
        // Job 12: the gold is in the record (key 196 = offset 12, four bytes) and reads back.
        assertArrayEquals(new byte[] {0, 0, 0, 4}, Arrays.copyOfRange(record(), 12, 16));
        set(null, Game.class, "saveData", new byte[128]);
        Game.open();
        assertEquals(4, Game.load(196, 0));
    }

    @Test
    public void job11InGameMenu() throws Exception {
        openGame(0);
        untilBoard(29, 5);
        press(SOFT_L);
        untilBoard(4, 5);
        press(SOFT_L);
        playUntil(11);
        until(() -> closeDialogs() && myTurn(), 400);
        step();
        closeDialogs();
        press(SOFT_L);
        step();
        assertEquals("the key that opens the menu does not also pick 'continue'", 18, boardState());
        press(DOWN, FIRE);
        untilBoard(27, 3);
        press(SOFT_R);
        untilBoard(18, 3);
        press(DOWN, DOWN, FIRE);
        assertTrue(Dialogs.isActive());
        press(SOFT_L);
        until(() -> GameHost.state == 0, 5);
        assertNull("board released", board());
        assertEquals(2, MainMenu.currentState);
    }

    /* Job 3's exit item ends the program, so it runs last. */
    @Test
    public void job99MenuExit() throws Exception {
        toMenu();
        turn(LEFT, (item() + 1) % 6);
        assertEquals(5, item());
        press(FIRE);
        step();
        assertEquals(124, GameHost.state);
        assertNotSame("the emulator's launcher took over", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
