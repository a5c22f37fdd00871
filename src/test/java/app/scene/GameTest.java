package app.scene;

import static app.scene.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import lib.engine.core.Menu;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Tests of the real program, started once in the emulator. The methods run in name order (the
 * two digits after "test"): the start comes first and the menu's exit item last, and later tests
 * go on from the settings and the save record that earlier ones leave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Reads a static field of GameCanvas, so it must be a boolean and not a primitive of another
     * type.
     */
    static boolean introFlag(String name) throws Exception {
        return (Boolean) get(null, GameCanvas.class, name);
    }

    /**
     * The carousel's selected slot, from 0 to 5.
     */
    static int item() throws Exception {
        return getInt(host.mainMenu, "currentItem");
    }

    /* A carousel key, then the slide's frames. */
    static void turn(int k, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(k);
            // Each key starts a slide. The next key waits until "sliding" clears, up to five
            // frames, so no turn is lost mid-slide.
            until(() -> !(Boolean) get(host.mainMenu, "sliding"), 5);
        }
    }

    /* Opens main-menu item 0 (quick game) or 1 (career). */
    static void openGame(int item) throws Exception {
        toMenu();
        // Six slots and RIGHT adds one, so this is the shortest count of right turns. For example,
        // from slot 4 to slot 1: (1 - 4 + 6) % 6 = 3.
        turn(RIGHT, (item - item() + 6) % 6);
        press(FIRE);
        // The FIRE is read in press()'s own frame. This extra frame lets the chosen screen open.
        step();
    }

    static boolean chatSeen;

    /* Plays as a player would until the board reaches state target: passes on trump, buries
       eight cards, plays the 0-key recommendation, confirms messages and the result; notes in
       chatSeen whether a computer seat's chat bubble showed. */
    static void playUntil(int target) throws Exception {
        // The state is read afresh on every frame, because each press or step can move the board
        // on.
        for (int f = 0; boardState() != target; f++) {
            // 4000 frames is the bound that turns a board that never reaches target into a failure
            // and not a hang.
            assertTrue("stuck in board state " + boardState(), f < 4000);
            int s = boardState();
            int[] bubbles = (int[]) get(board(), "bubbleState");
            // A board with no bubble array yet is skipped. Index 0 is not read, so only the three
            // computer seats count.
            for (int i = 0; bubbles != null && i < 3; i++) {
                chatSeen |= bubbles[i] > -1;
            }
            if (Dialogs.isActive() || s == 13 || s == 20 || s == 40) {
                press(FIRE);
            } else if (s == 7) {
                press(SOFT_R);
            } else if (s == 9) {
                for (int i = 0; i < 8; i++) {
                    // One buried card per UP then RIGHT; eight pairs before FIRE confirms.
                    press(UP, RIGHT);
                }
                press(FIRE);
            } else if (s == 11 && myTurn()) {
                // Key code 48 is the 0 key of the MIDP key set; FIRE then plays the card it
                // picked.
                press(48, FIRE);
            } else {
                step();
            }
        }
    }

    /* Closes the one-time tips; true once none is open. */
    static boolean closeDialogs() throws Exception {
        // Each FIRE runs a frame, so a dialog that opens another one is closed in the same call.
        while (Dialogs.isActive()) {
            press(FIRE);
        }
        // Always true, so it can stand in an until() condition ahead of &&.
        return true;
    }

    static boolean myTurn() throws Exception {
        // Seat 0 is the player. A non-zero playStep means a play of theirs is still under way.
        return getInt(board(), "currentPlayer") == 0 && getInt(board(), "playStep") == 0;
    }

    static Board rules() throws Exception {
        return (Board) get(board(), "board");
    }

    static int gold() throws Exception {
        return getInt(board(), "gold");
    }

    static Cell[] items() throws Exception {
        return (Cell[]) get(board(), "items");
    }

    static Slot[] chars(String which) throws Exception {
        return (Slot[]) get(board(), which);
    }

    /* The text of the open (or last) dialog box. */
    static String message() throws Exception {
        return (String) get(null, Dialogs.class, "title");
    }

    /* Career hub: the rooms, room 0, its table (state 4). */
    static void enterRoom() throws Exception {
        press(UP, FIRE);
        untilBoard(31, 5);
        press(FIRE);
        untilBoard(4, 20);
        closeDialogs();
    }

    /* From the table (4): the shop, then the use/buy panel (38) of item id. */
    static void openItem(int id) throws Exception {
        press(SOFT_R);
        untilBoard(32, 3);
        press(42, 42);
        // Items sit six to a page; each key 35 (#) turns one page. For example, id 17 gives two
        // page turns and cursor 17 % 6 = 5.
        for (int i = 0; i < id / 6; i++) {
            press(35);
        }
        // RIGHT moves the cursor within the page until it reaches id % 6.
        while (getInt(board(), "itemCursor") != id % 6) {
            press(RIGHT);
        }
        press(FIRE);
        untilBoard(38, 3);
    }

    @Test
    public void test01Start() throws Exception {
        start();
        assertTrue("splash first", splashFirst);
        await(() -> !introFlag("splashing"));
        assertTrue("sound question", introFlag("menuActive"));
        intro.keyPressed(SOFT_L);
        // SOFT_L answers the question "sound on", which sets the level to 75.
        assertEquals(75, Game.soundLevel);
        assertFalse(introFlag("menuActive"));
        // From here the host's frames come only from step().
        capture();
        // The card animation played every script row before the host took over.
        assertEquals(((int[][]) get(intro, "script")).length, get(null, GameCanvas.class, "stage"));
        assertSame(host, current());
        assertEquals(5, GameHost.state);
    }

    @Test
    public void test02LoadingAndTitle() throws Exception {
        boot();
        // The loading screen lasts more than 40 frames and may take up to 100.
        int frames = until(() -> GameHost.state != 5, 100);
        assertTrue(frames > 40);
        assertTrue((Integer) get(null, MainMenu.class, "fillPercent") > 100);
        assertNull("loader released", get(null, GameController.class, "loadSheet"));
        assertEquals(1, GameHost.state);
        until(() -> GameHost.state == 0, 60);
        step();
        assertEquals("opening animation", 1, MainMenu.currentState);
        assertEquals("cover", GameHost.musicTrack);
        steps(3);
        assertEquals(1, MainMenu.currentState);
        // Key 50 ends the opening animation at once and shows the end pose.
        press(50);
        step();
        assertEquals("press-a-key title", 0, MainMenu.currentState);
        assertEquals("end pose", 16, getInt(host.mainMenu, "overlayFrame"));
        steps(4);
        assertEquals(0, MainMenu.currentState);
        press(50);
        step();
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void test03MenuCarousel() throws Exception {
        toMenu();
        int start = item();
        turn(RIGHT, 1);
        assertEquals((start + 1) % 6, item());
        // From start + 1, start + 2 left turns give start + 1 - (start + 2) = -1, which wraps to
        // 5.
        turn(LEFT, start + 2);
        assertEquals("wraps", 5, item());
        // Item 3 asks the host for the outside page (125), which leads back to the menu.
        turn(LEFT, 2);
        press(FIRE);
        step();
        // The host went through state 125 and came back to state 0 within the one frame.
        assertEquals(125, GameHost.lastState);
        assertEquals(0, GameHost.state);
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void test04OptionsKeptAfterRestart() throws Exception {
        toMenu();
        // For an item from 0 to 5, (8 - item) % 6 right turns always land on item 2, the options.
        // For example, from 5 it takes 3 turns.
        turn(RIGHT, (8 - item()) % 6);
        press(FIRE);
        step();
        assertEquals(3, MainMenu.currentState);
        press(RIGHT);
        // The step stays at 3 because RIGHT already moved it from the default 2.
        assertEquals(3, MainMenu.volumeStep);
        assertEquals(75, Game.soundLevel);
        // The chat checkbox is cleared at once, but GameData and GameHost only take it when the
        // page is left.
        press(DOWN, FIRE);
        assertFalse(MainMenu.checked[0]);
        assertTrue("copied only on the way out", GameData.chatOption);
        press(DOWN, LEFT, DOWN, RIGHT);
        assertFalse(GameHost.musicOn || GameHost.vibrateOn);
        press(SOFT_R);
        step();
        assertEquals(2, MainMenu.currentState);
        assertFalse(GameData.chatOption || GameHost.chatEnabled);
        // Mark, skill hints, music, volume step (GameBoard reads it as key 49), vibration, toggles.
        assertArrayEquals(new byte[] {1, 1, 0, 3, 0, 0, 1}, Arrays.copyOf(record(), 7));

        // Restart: the memory copy is dropped, the settings take their first values and the
        // loading step reads the record back.
        set(null, Game.class, "saveData", new byte[128]);
        set(null, Game.class, "recordId", 0);
        // Values opposite to the saved ones. Only a read of the record can bring back the asserted
        // values.
        MainMenu.volumeStep = 2;
        GameHost.musicOn = GameHost.vibrateOn = GameData.chatOption = true;
        GameData.facesOption = false;
        // At progress 40 the loading step reads the settings from the record.
        host.setProgress(40);
        assertEquals(3, MainMenu.volumeStep);
        assertEquals(75, Game.soundLevel);
        assertFalse(GameHost.musicOn || GameHost.vibrateOn || GameData.chatOption);
        assertTrue(GameData.facesOption && GameHost.expressionsEnabled);
        assertFalse(MainMenu.checked[0]);

        // Back to the defaults for the tests after this one.
        MainMenu.volumeStep = 2;
        // Later tests count on chat, faces, music, vibration and volume step 2. They are saved so
        // the next restart in test12 finds them too.
        MainMenu.checked = new boolean[] {true, true};
        GameHost.musicOn = GameHost.vibrateOn = GameData.chatOption = GameData.facesOption = true;
        host.saveSettings();
        host.setVolume(2);
    }

    @Test
    public void test05HelpPagesAndScroll() throws Exception {
        MainMenu menu = toMenu();
        // Left turns step back one slot each: item - (item + 2) is -2, which wraps to item 4,
        // help.
        turn(LEFT, (item() + 2) % 6);
        press(FIRE);
        step();
        assertEquals(4, MainMenu.currentState);
        assertEquals(0, menu.helpPage);
        Menu first = Resources.introText;
        // The text scrolls one row per frame held: three frames give scrollY 3.
        hold(DOWN, 3);
        assertEquals(3, first.scrollY);
        hold(UP, 1);
        assertEquals(2, first.scrollY);
        press(RIGHT);
        assertEquals(1, menu.helpPage);
        assertEquals("the page left is reset", 0, first.scrollY);
        // From page 1, two left turns go past 0 to 4, so there are five pages. The LEFT after that
        // lands on page 3.
        press(LEFT, LEFT);
        assertEquals("wraps", 4, menu.helpPage);
        press(LEFT);
        // Page 3 fits in the box: holding down does not move it.
        hold(DOWN, 3);
        assertEquals(0, Resources.serviceText.scrollY);
        press(SOFT_R);
        step();
        assertEquals(2, MainMenu.currentState);
    }

    @Test
    public void test06PauseAndResume() throws Exception {
        toMenu();
        int at = item();
        // The same pause the platform sends when the canvas is hidden.
        host.hideNotify();
        press(RIGHT);
        press(FIRE);
        // The RIGHT and FIRE pressed while paused are dropped, not kept for later.
        assertEquals("keys wait while paused", at, item());
        assertEquals(2, MainMenu.currentState);
        press(SOFT_L);
        step();
        // The SOFT_L that resumes is used up. It does not also act on the menu.
        assertEquals("the resume key opens nothing", 2, MainMenu.currentState);
        turn(RIGHT, 1);
        assertEquals((at + 1) % 6, item());

        // The intro canvas pauses the same way; only the left soft key resumes it.
        intro.hideNotify();
        // Any key other than SOFT_L leaves the intro paused.
        intro.keyPressed(SOFT_R);
        assertTrue(introFlag("paused"));
        intro.keyPressed(SOFT_L);
        assertFalse(introFlag("paused"));
    }

    @Test
    public void test07QuickGameAndOneHand() throws Exception {
        openGame(0);
        untilBoard(29, 5);
        int ring = getInt(board(), "ringIndex");
        press(RIGHT);
        steps(5);
        // One RIGHT turns the ring of eight back by one. For example, index 0 becomes 7.
        assertEquals("the ring turned", (ring + 7) % 8, getInt(board(), "ringIndex"));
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
        // These are the trick points before the kitty is added at the end of the hand.
        int tricks = b.points, dealer = b.dealer;
        int[] levels = b.teamLevels.clone();
        playUntil(40);
        assertTrue("kitty points added", b.points >= tricks);
        // Same rule as test09. With 80 or more points the deal passes one seat and the defenders
        // go up (p - 80) / 40 levels. Below 80 the deal goes to the partner and the dealing side
        // goes up 1 (at 40 to 75), 2 (at 5 to 35) or 3 (at 0). For example, dealer 1 with 120
        // points: next = 2, levels[0] += 1.
        int p = b.points, next = (dealer + (p >= 80 ? 1 : 2)) % 4;
        levels[next & 1] += p >= 80 ? (p - 80) / 40 : p >= 40 ? 1 : p > 0 ? 2 : 3;
        playUntil(5);
        assertEquals("the points decide the next dealer", next, b.dealer);
        assertArrayEquals("and the levels", levels, b.teamLevels);
        assertEquals("no gold in a quick game", gold, getInt(board(), "gold"));
        // The next hand: with no declaration during the deal, the bidding round still goes around.
        playUntil(6);
        // Cleared after the deal so the round starts with no declarer and no trump.
        b.declarer = -1;
        b.currentBid = 0;
        b.trumpSuit = -1;
        boolean[] turns = new boolean[4];
        // Runs until the bidding state 7 has passed, at most 200 frames.
        for (int f = 0; boardState() <= 7; f++) {
            assertTrue(f < 200);
            int seat = getInt(board(), "currentPlayer");
            turns[seat] |= boardState() == 7;
            if (Dialogs.isActive() || boardState() == 7 && seat == 0) {
                // The player passes with SOFT_R. Computer seats act on their own in step().
                press(Dialogs.isActive() ? FIRE : SOFT_R);
            } else {
                step();
            }
        }
        assertTrue("every computer seat had a turn", turns[1] && turns[2] && turns[3]);
    }

    @Test
    public void test08CareerRoomReliefAndFee() throws Exception {
        openGame(1);
        untilBoard(30, 20);
        assertEquals("fresh save", 0, getInt(board(), "gold"));
        press(FIRE);
        untilBoard(31, 5);
        press(FIRE);
        assertTrue("no gold for the fee: relief offered", Dialogs.isActive());
        press(SOFT_L);
        step();
        // The relief gives 5 gold.
        assertEquals(5, getInt(board(), "gold"));
        press(FIRE);
        untilBoard(4, 20);
        closeDialogs();
        // Gold spent in the shop from the table no longer covers the fee: the hand does not start.
        set(board(), GameBoard.class, "gold", 20);
        press(SOFT_R);
        untilBoard(32, 3);
        // With all 20 gold gone on the purchase (asserted as 0 below), the fee cannot be paid.
        press(FIRE, DOWN, FIRE);
        untilBoard(39, 3);
        press(FIRE, SOFT_L);
        closeDialogs();
        press(SOFT_R);
        untilBoard(4, 3);
        press(SOFT_L);
        // With the fee refused, the board stays at the table (4) and takes no gold.
        assertEquals("\u4f60\u7684\u5143\u5b9d\u4e0d\u8db3\u4ee5\u652f\u4ed8\u62a5\u540d\u8d39\u4e86\u3002", message());
        closeDialogs();
        assertEquals(0, gold());
        assertEquals(4, boardState());
        set(board(), GameBoard.class, "gold", 5);
        press(SOFT_L);
        assertEquals("room 0 costs 1", 4, getInt(board(), "gold"));
        // The gold is in the record (key 196 = offset 12, four bytes) and reads back.
        assertArrayEquals(new byte[] {0, 0, 0, 4}, Arrays.copyOfRange(record(), 12, 16));
        set(null, Game.class, "saveData", new byte[128]);
        Game.loadRecord();
        assertEquals(4, Game.load(196, 0));
    }

    @Test
    public void test11InGameMenu() throws Exception {
        openGame(0);
        untilBoard(29, 5);
        press(SOFT_L);
        untilBoard(4, 5);
        press(SOFT_L);
        playUntil(11);
        until(() -> closeDialogs() && myTurn(), 400);
        step();
        closeDialogs();
        // A release with no press in this frame, sent while the player is on turn.
        host.keyReleased(42);
        step();
        assertSame("a * let go that was pressed out of turn leaves the table", get(rules(), "shown"),
                rules().shownCards);
        press(SOFT_L);
        step();
        // 18 is the in-game menu. The same SOFT_L does not also close it again.
        assertEquals("the key that opens the menu does not also pick 'continue'", 18, boardState());
        press(DOWN, FIRE);
        untilBoard(27, 3);
        press(SOFT_R);
        untilBoard(18, 3);
        // The third item asks to be confirmed. The SOFT_L that follows confirms it and leaves to
        // the main menu.
        press(DOWN, DOWN, FIRE);
        assertTrue(Dialogs.isActive());
        press(SOFT_L);
        until(() -> GameHost.state == 0, 5);
        assertNull("board released", board());
        assertEquals(2, MainMenu.currentState);
    }

    /* The end of a hand (GameBoard.endRound): the defenders' points decide who deals next and
       how many levels the dealing side goes up; a career level past A wraps and counts a lap. */
    @Test
    public void test09EndOfHandLevelsAndDealer() throws Exception {
        // Runs before the test10 and test11 methods, which sort after it by name.
        boot();
        GameBoard gb = new GameBoard(host);
        // endRound is private and is called directly on a board that is not shown.
        Method end = GameBoard.class.getDeclaredMethod("endRound");
        end.setAccessible(true);
        // dealer, points -> next dealer, both levels (from 5 and 5)
        int[][] cases = {{0, 0, 2, 8, 5}, {0, 35, 2, 7, 5}, {2, 75, 0, 6, 5}, {0, 80, 1, 5, 5},
                {3, 200, 0, 8, 5}, {1, 5, 3, 5, 7}, {1, 0, 2, 5, 5}, {0, 0, 2, 2, 5}};
        int mode = host.mode;
        try {
            for (int i = 0; i < cases.length; i++) {
                int[] c = cases[i];
                Board b = new Board();
                b.dealer = c[0];
                b.points = c[1];
                b.trumpSuit = 2;
                // Only case 7 starts team 0 at 11, so the level wraps.
                b.teamLevels = new int[] {i < 7 ? 5 : 11, 5};
                // Case 6: a won hand by item or skill, no points counted; case 7: career mode.
                set(gb, GameBoard.class, "actionPending", i == 6);
                // host.mode is shared with the running game and is put back in the finally block.
                host.mode = i == 7 ? 1 : 0;
                set(gb, GameBoard.class, "board", b);
                end.invoke(gb);
                assertEquals("case " + i, c[2], b.dealer);
                assertArrayEquals("case " + i, new int[] {c[3], c[4]}, b.teamLevels);
                // The rank is always the new dealer team's level plus 2.
                assertEquals("the new dealer's rank", b.teamLevels[c[2] & 1] + 2, b.levelRank);
                assertEquals(0, b.points);
                assertEquals(-1, b.trumpSuit);
            }
            assertEquals("one lap past A", 1, getInt(gb, "streak"));
        } finally {
            host.mode = mode;
        }
    }

    /* An item rigs the next deal; a skill costs its gold, works once before play and
       once during play, and is refused in the wrong part of the hand or a second time. */
    @Test
    public void test10SkillsOncePerHandAndItems() throws Exception {
        openGame(1);
        untilBoard(30, 20);
        closeDialogs();
        Slot me = chars("seats")[0];
        me.getSkills()[0].setEnabled(true);
        me.getSkills()[1].setEnabled(true);
        set(board(), GameBoard.class, "gold", 1000);
        // Exactly one copy, so the count falling to 0 shows that the use took it.
        items()[4].setCount(1);
        enterRoom();
        openItem(4);
        press(FIRE);
        assertEquals("\u662f\u5426\u4f7f\u7528\u6b64\u7269\u54c1\uff1f", message());
        press(SOFT_L);
        assertEquals("one used", 0, items()[4].getCount());
        playUntil(6);
        int jokers = 0;
        for (int c : rules().hands[0]) {
            jokers += c == 78 ? 1 : 0;
        }
        assertEquals("both small jokers dealt to the player", 2, jokers);

        playUntil(36);
        press(SOFT_L);
        untilBoard(37, 3);
        int gold = gold();
        // Cleared so that the skill's change of trump can be seen.
        rules().trumpSuit = -1;
        press(FIRE, SOFT_L);
        assertEquals("\u4f7f\u7528\u6210\u529f\u3002", message());
        assertEquals(gold - 50, gold());
        assertEquals("character 0's first skill: spades are trump", 3, rules().trumpSuit);
        closeDialogs();
        press(SOFT_R);
        until(() -> closeDialogs() && boardState() == 11 && myTurn(), 400);
        step();
        closeDialogs();
        // Set to 30 so that the second skill's cut to 20 can be seen.
        rules().points = 30;
        press(SOFT_R);
        untilBoard(37, 3);
        press(FIRE);
        assertEquals("\u6b64\u6280\u80fd\u53ea\u80fd\u5728\u6253\u724c\u524d\u4f7f\u7528\u3002", message());
        closeDialogs();
        press(DOWN, FIRE, SOFT_L);
        // The second skill costs 100 more, on top of the first skill's 50.
        assertEquals("the second skill during play", gold - 150, gold());
        assertEquals(20, rules().points);
        closeDialogs();
        press(SOFT_R, SOFT_R);
        untilBoard(37, 3);
        press(FIRE);
        assertEquals("\u6bcf\u5c40\u9650\u7528\u4e00\u6b21\uff0c\u672c\u5c40\u4e0d\u80fd\u518d\u4f7f\u7528\u6b64\u6280\u80fd\u4e86\u3002",
                message());
        // A refused skill takes no gold.
        assertEquals(gold - 150, gold());
    }

    /* The direct-win item (17), then the end of a won career hand: the reward, one chest (41)
       whose drop is added as its message says, the win screen (40), the next deal, the saved match.
       Twice, so that the chest opened holds gold once and an item once. */
    @Test
    public void test10WinItemChestAndNextDeal() throws Exception {
        openGame(1);
        untilBoard(30, 20);
        closeDialogs();
        enterRoom();
        Board b = rules();
        assertEquals("a fresh match", 0, b.dealer);
        int level = b.teamLevels[0];
        for (int pass = 1; pass <= 2; pass++) {
            // One copy each pass, so both passes use the item and the count ends at 0.
            items()[17].setCount(1);
            openItem(17);
            press(FIRE, SOFT_L);
            assertEquals(0, items()[17].getCount());
            untilBoard(13, 40);
            // The item ends the hand before any card is dealt.
            assertEquals("no hand dealt", 0, b.columnCounts[0]);
            int gold = gold();
            // The reward is paid once stepTimer passes 31.
            until(() -> getInt(board(), "stepTimer") > 31, 100);
            assertEquals("room 0 pays 2 gold for a won hand", gold + 2, gold());
            press(FIRE);
            untilBoard(41, 3);
            closeDialogs();

            Card chest = ((Card[]) get(board(), "chests"))[0];
            // The drop is random; this pass's kind is fixed: 30 gold, then 2 capsules (item 18).
            int type = pass == 1 ? -1 : 18, n = pass == 1 ? 30 : 2;
            set(chest, Card.class, "dropType", type);
            set(chest, Card.class, "dropNum", n);
            // The count before opening the chest, from the gold or from the item, whichever this
            // pass drops.
            int had = type < 0 ? gold() : items()[type].getCount();
            press(FIRE);
            until(Dialogs::isActive, 30);
            String got = type < 0 ? n + "\u5143\u5b9d" : items()[type].getName() + "*" + n;
            assertEquals("\u606d\u559c\u60a8\u83b7\u5f97|" + got + "|", message());
            assertEquals(had + n, type < 0 ? gold() : items()[type].getCount());
            press(FIRE);
            untilBoard(40, 3);
            assertTrue("the win screen", (Boolean) get(board(), "won"));
            until(() -> getInt(board(), "anim") > 25, 60);
            press(FIRE);
            untilBoard(4, 3);
            // Pass 1 gives dealer 2 and pass 2 gives dealer 0, because the deal goes to the
            // partner each time.
            assertEquals("the winners keep the deal: the partner deals", pass * 2 % 4, b.dealer);
            assertEquals("a level up", level + pass, b.teamLevels[0]);
            // Offsets 87 and 88 hold the dealer and the team 0 level.
            assertArrayEquals("the match in the record", new byte[] {(byte) b.dealer, (byte) (level + pass)},
                    Arrays.copyOfRange(record(), 87, 89));
        }
        // None left: the panel offers to buy instead.
        openItem(17);
        press(FIRE);
        assertEquals("\u6570\u91cf\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\uff1f", message());
        press(SOFT_L);
        untilBoard(39, 3);
    }

    /* What the upgrade centre, the shop and the seat ring change is kept in the record and
       comes back at the next start, with the match and the one-time tips. */
    @Test
    public void test12SavedProgressReadBack() throws Exception {
        openGame(1);
        untilBoard(30, 20);
        closeDialogs();
        set(board(), GameBoard.class, "gold", 1000);
        items()[18].setCount(1);
        // Past 127: the count is what the shop sells, and one save byte reads it back.
        int carrots = 126;
        // 126 + 3 bought below gives 129, past what a signed byte holds.
        items()[0].setCount(carrots);
        press(LEFT, FIRE);
        untilBoard(33, 3);
        press(RIGHT, FIRE, SOFT_L);
        // 1000 - 900 is 100 for character 1.
        assertEquals("character 1 unlocked", 900, gold());
        closeDialogs();
        press(DOWN, RIGHT, RIGHT, FIRE, SOFT_L);
        assertEquals("its third skill: 50 gold and a capsule", 850, gold());
        assertEquals(0, items()[18].getCount());
        closeDialogs();
        // The fourth skill with no capsule left is refused for the capsule first.
        press(RIGHT, FIRE, SOFT_L);
        assertEquals("\u6280\u80fd\u80f6\u56ca\u4e0d\u8db3\uff0c\u6280\u80fd\u80f6\u56ca\u53ef\u4ee5\u7838\u5b9d\u7bb1\u83b7\u5f97\u3002",
                message());
        closeDialogs();
        // The fourth skill costs more gold than the third: the 50 that paid for that is short.
        set(board(), GameBoard.class, "gold", 50);
        items()[18].setCount(3);
        press(FIRE, SOFT_L);
        assertEquals("\u5143\u5b9d\u4e0d\u8db3\u3002", message());
        closeDialogs();
        set(board(), GameBoard.class, "gold", 850);
        items()[18].setCount(0);
        press(SOFT_R);
        untilBoard(30, 3);
        press(DOWN, FIRE);
        untilBoard(32, 3);
        press(FIRE);
        untilBoard(39, 3);
        press(LEFT, RIGHT, RIGHT, FIRE, SOFT_L);
        // 850 - 3 * 20 = 790.
        assertEquals("three of item 0 at 20", 790, gold());
        assertEquals(carrots + 3, items()[0].getCount());
        closeDialogs();
        press(SOFT_R);
        untilBoard(30, 3);
        press(RIGHT, FIRE);
        untilBoard(29, 3);
        // LEFT turns the ring to character 1, and FIRE with SOFT_L takes that seat.
        press(LEFT);
        steps(5);
        press(FIRE, SOFT_L);
        untilBoard(30, 3);
        enterRoom();
        press(SOFT_L);
        int dealer = rules().dealer;
        int[] levels = rules().teamLevels.clone();

        // The next start: the record is read again and the board made the way the host makes it.
        set(null, Game.class, "saveData", new byte[128]);
        set(null, Game.class, "recordId", 0);
        // Cleared so that the tips asserted below can only come from the record.
        Arrays.fill(GameBoard.tipsShown, false);
        Game.loadRecord();
        openGame(1);
        untilBoard(30, 20);
        // 790 less room 0's fee of 1.
        assertEquals("gold less the fee", 789, gold());
        Slot[] all = chars("characters");
        assertTrue(all[1].isOwned() && all[1].getSkills()[2].isEnabled());
        assertFalse(all[1].getSkills()[3].isEnabled());
        assertEquals(carrots + 3, items()[0].getCount());
        assertEquals(0, items()[18].getCount());
        assertSame("the seat taken on the ring", all[1], chars("seats")[0]);
        assertTrue("tips seen stay hidden", GameBoard.tipsShown[4] && GameBoard.tipsShown[5]);
        enterRoom();
        assertEquals(dealer, rules().dealer);
        assertArrayEquals(levels, rules().teamLevels);
    }

    /* The computer seats talk and pull faces during a hand only while the options allow. */
    @Test
    public void test13ChatAndFaces() throws Exception {
        try {
            for (boolean on : new boolean[] {true, false}) {
                // Both options are forced for each pass and set back on in the finally block, so
                // later tests see them on.
                GameHost.chatEnabled = GameHost.expressionsEnabled = on;
                openGame(0);
                untilBoard(29, 5);
                press(SOFT_L);
                untilBoard(4, 5);
                press(SOFT_L);
                chatSeen = false;
                playUntil(12);
                assertEquals("chat bubbles", on, chatSeen);
                for (Slot s : chars("seats")) {
                    // A mood of 0 means no face was pulled.
                    assertEquals("faces after the first trick", on, (Byte) get(s, "mood") != 0);
                }
            }
        } finally {
            GameHost.chatEnabled = GameHost.expressionsEnabled = true;
        }
    }

    /* The main menu's exit item ends the program, so this test runs last. */
    @Test
    public void test99MenuExit() throws Exception {
        toMenu();
        turn(LEFT, (item() + 1) % 6);
        assertEquals(5, item());
        press(FIRE);
        step();
        // 124 is the state the exit item leaves the host in.
        assertEquals(124, GameHost.state);
        assertNotSame("the emulator's launcher took over", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
