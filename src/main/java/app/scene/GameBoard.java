/*
 * Runs the card game's menu screens and its four-seat table as one frame-driven state machine.
 * Each frame drawFrame handles the hub (30), room list (31) and character picker (29) itself and
 * passes every other state to render, which draws and also reads Game.keyCode. onKeyPressed,
 * onKeyRepeated and onKeyReleased add input only for bottom-card selection (9), trick play (11)
 * and the result phase (13), and updateAnimations ticks seat expressions and chat bubbles. Every
 * switch is queued with setPendingState and made real by applyPendingState, which tears down the
 * state left and runs the setup of the state entered, so initProgress must run before the first
 * applyPendingState because state 2's startGame reads seats and characters. Progress is kept
 * through Game.load and Game.save in numbered blocks: gold 196, ownership 257, skills 385, items
 * 1025, seating 1329, match data 1393, 1409 and 1441, and tips 1457.
 */
package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import lib.engine.core.Menu;
import lib.engine.data.Assets;
import lib.engine.gfx.Primitives;
import lib.engine.ui.UiSprites;

/**
 * Scene controller for the menu and table screens. State changes are queued with setPendingState
 * and only take effect in applyPendingState, so a frame always finishes in the state it started in.
 */
public final class GameBoard {
    /**
     * One flag per one-time tip, indexes 0 to 5. initProgress loads them from block 1457, and each
     * place that shows a tip sets its flag and saves 1 at the same index, so the tip does not
     * return. Being static, the flags are shared by every GameBoard instance.
     */
    public static boolean[] tipsShown = new boolean[6];
    /**
     * Set when item 17 is used from the use/buy menu. drawResult then keeps the kitty face down
     * for the whole result phase and skips the flip frames; the flag is cleared again when the
     * round is left from the win/lose screen in mode 1.
     */
    private boolean winItemUsed;
    /**
     * Armed by a role's fourth skill or by item 17. While it is set, checkWin reports a win,
     * endRound advances the dealer and levels by its own rule, drawResult rewards actionLevel
     * instead of the level change from the points, and the skills screen sends the game to the
     * result phase after the success message.
     */
    private boolean actionPending;
    /**
     * Reward level used while actionPending is set: role + 1, so 1 to 8, when it comes from a
     * role's fourth skill, or 1 when it comes from item 17. It is reset to 0 together with
     * actionPending when the round is left in mode 1.
     */
    private int actionLevel;
    /**
     * Per-seat card tables copied from board.handMasks after each trick that leaves cards in hand.
     * While '*' is held this table is swapped into board.shownCards, so drawColumns shows full
     * hands instead of the played cards.
     */
    private int[][] handMasks;
    /**
     * Holds the board's own shownCards table while handMasks is swapped in, so it can be put back
     * as soon as '*' is no longer held.
     */
    private int[][] parkedShown;
    /**
     * The player's ingots. saveIngot writes it to block 196 and restore reads it back in mode 1;
     * the shop, skills, chests, character and skill unlocks, round fees, prize and rewards all
     * spend or add to it.
     */
    private int gold;
    /**
     * Ingots paid for the finished round. It is set once, at stepTimer 30 of drawResult, and drawn
     * from the following frame on; a value of 0 shows the no-reward text instead of an amount.
     */
    private int reward;
    /**
     * Nineteen item cells, one per index, whose counts persist in block 1025. The shop shows them
     * as three pages of six, index page * 6 + slot, and index 18 serves as the capsule stock that
     * skill unlocks spend on the upgrade screen.
     */
    private Cell[] items;
    /**
     * The three chests of state 41. They are built when state 41 is entered and every entry is set
     * to null when it is left.
     */
    private Card[] chests;
    /**
     * Id of the item used for the next deal, -1 meaning none. startRound maps it to a rigged deal
     * and clears it; while it is not -1 the item list refuses a second use.
     */
    private int usedItem;
    /**
     * Eight character slots. Index i is created with role i, so characters[role] finds the slot
     * for a role, as restore and the upgrade screen rely on.
     */
    private Slot[] characters;
    /**
     * The four table seats: seat 0 is the player and seats 1 to 3 are computer players. Entries
     * are always taken from characters, so a seat and its characters entry are the same object and
     * unlocks show through both.
     */
    private Slot[] seats;
    /**
     * Roles that sat in the four seats when the picker (29) was entered. The picker's back key in
     * mode 1 rebuilds the seats from it, undoing any changes made there.
     */
    private byte[] savedRoles;
    /**
     * Screen that opened the upgrade screen (33): when it is 37 the upgrade screen's back key
     * returns to the skills screen and frees the map sheet, any other value returns to the hub
     * (30).
     */
    private int lastScene;
    /**
     * State the shop (32) goes back to: 4 when opened from the pre-round screen and 30 from the
     * hub. It also chooses where the select key leads, straight to the buy screen (39) from the
     * hub and to the use/buy menu (38) otherwise.
     */
    private int backState;
    /**
     * Which screen opened the skills list: 36 when opened from the pre-play prompt, 11 when opened
     * during play. Skill 0 is allowed only with 36, skill 1 only without it, and leaving with 36
     * clears skillUsed.
     */
    private int skillOpener;
    /**
     * Set once a skill has been used this round; while it is set skills 0 and 1 are refused.
     * startRound and the pre-play prompt clear it.
     */
    private boolean skillUsed;
    /**
     * Current screen or table phase. drawFrame, render and all key handlers switch on it, and it
     * changes only inside applyPendingState.
     */
    private int state;
    /**
     * -1 means no change is queued. applyPendingState checks for a value of at least 0, so any state
     * number used must be non-negative.
     */
    private int pendingState;
    /**
     * State left by the most recent applied change. The item list (35) and the use/buy menu (38)
     * go back to it on the back key.
     */
    private int prevState;
    /**
     * False when the queued change was made with runSetup false; applyPendingState then skips both
     * the teardown of the state left and the setup of the state entered for that single change,
     * and sets it back to true.
     */
    private boolean runSetup;
    /**
     * Owner that supplies the play mode, 0, 1 or 2. In this code fees are charged, rewards paid,
     * gold shown and the match saved only in mode 1.
     */
    private GameHost host;
    /**
     * One text layout shared by the skills, room, shop, upgrade and prize screens. Each screen
     * keeps its own key (skillTextKey, roomTextKey, lastItemIndex, upgradeTextKey) and lays text
     * out again only when that key changes, so the key has to be reset to -1 when the screen is
     * entered or it may keep showing another screen's text.
     */
    private Menu textBox;
    /**
     * Gates the scrolling key hint drawn during bidding. State 13's setup sets it to false; being
     * static, the value is shared by every board.
     */
    private static boolean hintEnabled = true;
    /**
     * False while the hint waits between passes; hintPauseTicks counts the frames of that wait and
     * hintScrollX the pixels the current pass has moved.
     */
    private boolean hintVisible;
    private int hintScrollX;
    private int hintPauseTicks;
    /**
     * Sideways shift of the character ring in the picker while a slide runs, changing by 15 pixels
     * per frame until it reaches 75 in either direction.
     */
    private int slideOffset;
    private int ringCounter;
    /**
     * Seat the picker (29) fills next, 0 to 3. Placing a character or pressing up or down moves
     * it, wrapping from 3 to 0 and from 0 to 3.
     */
    private int seatCursor;
    /**
     * Set by a left or right key in the picker. While either flag is set the ring slides one place
     * over five frames and all input, dialogs included, is ignored.
     */
    private boolean slidingLeft;
    private boolean slidingRight;
    /**
     * Index of the leftmost of the five characters drawn in the picker. The selected one is
     * (ringIndex + 2) % 8, so the starting value 6 selects character 0.
     */
    private int ringIndex;
    /**
     * Vertical bob of the selected character in the picker, 0 to 2 pixels, advancing one step per
     * frame.
     */
    private int bobPhase;
    /**
     * Highlighted row of the skills screen, wrapping at both ends of the skill list.
     */
    private int skillCursor;
    /**
     * Upward scroll of the skill description in pixels, growing by 2 per frame and reset when the
     * cursor moves.
     */
    private int skillScroll;
    /**
     * Remembers which dialog is open so its answer can be handled on a later frame: 1 the unlock
     * prompt and 2 the use prompt on the skills screen, 3 the suit choice, 10 a success message
     * still showing, 30 a chest reward message, 100 and 101 the two prompts of state 36.
     */
    private int confirmState;
    /**
     * Skill whose description is currently laid out in textBox on the skills screen; -1 forces a
     * new layout.
     */
    private int skillTextKey;
    /**
     * Frame counter of the prize sequence in state 42; prizeStep holds its step: 0 the sliding
     * image, 1 the burst, 2 the reward panel.
     */
    private int prizeFrame;
    private int prizeStep;
    /**
     * Leftward marquee offset of the item list description, 3 pixels per frame. The shop reuses it
     * as a frame counter cycling 0 to 5 for its bobbing cursor.
     */
    private int animOffset;
    /**
     * Index of the first item shown in the item list window; it moves by one whenever the cursor
     * leaves the window.
     */
    private int listTop;
    /**
     * Scroll of the room description, 2 pixels per frame, reset on each selection change. Halved,
     * its parity also makes the room arrows pulse by one pixel.
     */
    private int roomScroll;
    /**
     * Selected hub area, 0 to 3: 0 opens the rooms, 1 the upgrade screen, 2 the shop and 3 the
     * character picker.
     */
    private int hubChoice;
    /**
     * Frame counter cycling 0 to 5 that makes the hub highlight blink.
     */
    private int hubBlink;
    /**
     * Selected room. It also indexes the room's background images, its fee in StageCosts.costs,
     * its music through roomTrack and the reward scale in drawResult.
     */
    private int roomIndex;
    /**
     * Item selection: an absolute index into items on the item list (35), but a slot 0 to 5 within
     * the current page on the shop screens.
     */
    private int itemCursor;
    private int roomTextKey;
    /**
     * Positions of the six shop slots, top row 0 to 2 and bottom row 3 to 5, so adding 3 modulo 6
     * moves between rows in the same column.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Shop page, 0 to 2, each showing six items; 3 pages of 6 cover indexes 0 to 17.
     */
    private int page;
    /**
     * Absolute item index whose price and description are laid out in textBox for the shop; -1
     * forces a rebuild.
     */
    private int lastItemIndex;
    /**
     * Upward scroll of the shop description, one pixel per frame, reset on every cursor or page
     * move.
     */
    private int descScroll;
    /**
     * Highlighted button of the use/buy menu, 0 or 1; it is set to 0 on entering state 38.
     */
    private int buttonIndex;
    /**
     * Amount to buy on the buy screen, kept between 1 and 99 and reset to 1 on entering state 39.
     */
    private int quantity;
    /**
     * Character shown on the upgrade screen, wrapping through all eight characters.
     */
    private int charCursor;
    /**
     * Toggles between 0 and 1 every frame to nudge the buy screen's arrows in and out.
     */
    private int blink;
    /**
     * Row that has focus on the upgrade screen: 0 the character unlock, 1 the skill unlock.
     */
    private int focus;
    /**
     * Skill shown on the upgrade screen, wrapping through the shown character's skills.
     */
    private int upgradeSkill;
    /**
     * Toggles between 0 and 1 every frame to nudge the focused row's arrows on the upgrade screen.
     */
    private int bounce;
    /**
     * Key of the description laid out in textBox on the upgrade screen; -1 forces a rebuild on
     * entry.
     */
    private int upgradeTextKey;
    /**
     * Upward scroll of the upgrade description, 2 pixels per frame, reset when the row or
     * selection changes.
     */
    private int upgradeScroll;
    /**
     * Picks which animation state 28 plays, 0 to 4.
     */
    private int effectId;
    /**
     * State that state 28 queues when its animation ends.
     */
    private int effectReturn;
    /**
     * Frame of the corner icon animation, 0 to 7; when it passes 7 it returns to 0 and the
     * animation stops.
     */
    private int effectFrame;
    /**
     * 1 when the in-game menu was opened from bottom-card selection (9), so leaving it returns to
     * 9 without its setup; 0 when it was opened during play, returning to 11.
     */
    private int menuFromBottom;
    /**
     * Which corner icon drawBackground animates: 0 next to the trump suit, 1 next to the level
     * digit, 2 next to the points. The skills set 0 after a suit change, 1 after a rank change and
     * 2 after a points change.
     */
    private int effectType;
    /**
     * Frame counter of the animation in state 28; beginTransition resets it so each run starts at
     * frame 0.
     */
    private int transitionFrame;
    /**
     * Set when the trick's leader makes a type-11 play and cleared when the trick ends. While set,
     * followers' type 11 and 14 plays no longer get their special sound.
     */
    private boolean trumpLed;
    /**
     * Repeat events counted while a direction key is held. The cursor moves only once more than
     * three have arrived, and releasing any key other than Game.NONE resets the count.
     */
    private int holdCount;
    /**
     * Frame counter cycling 0 to 7 for the bobbing icon on the pre-round screen.
     */
    private int arrowBob;
    /**
     * Number of hand cards per row. drawHand sets it to 14 every frame, and the cursor code keeps
     * the cursor inside firstVisible to firstVisible + visibleCount - 1.
     */
    private static int visibleCount;
    /**
     * First hand index of the scroll window kept by the cursor code; it follows the cursor one
     * step at a time.
     */
    private int firstVisible;
    /**
     * True while '*' is held and handMasks is swapped into board.shownCards. It guards the swap so
     * that parkedShown is taken only on the first held frame.
     */
    private static boolean handsRevealed;
    /**
     * Highlighted entry of the in-game menu, 0 to 3, wrapping at both ends.
     */
    private int menuIndex;
    /**
     * Toggles between 0 and 1 every frame to nudge the in-game menu's arrows.
     */
    private int blinkFrame;
    /**
     * Level change worked out from the points at stepTimer 30 of drawResult: positive means the
     * even seats' team gains, negative the odd seats' team.
     */
    private int levelChange;
    /**
     * Points credited for the finished trick, or 0 when the trick went to the dealer's team. A
     * nonzero value keeps the trick-end animation running 10 frames longer.
     */
    private int trickPoints;
    /**
     * Outcome of the round, set when the result phase is left; state 40 uses it to pick the win or
     * lose images, sounds and moods.
     */
    private boolean won;
    /**
     * Chest under the cursor, 0 to 2, wrapping at both ends.
     */
    private int chestCursor;
    /**
     * Frames since a chest began opening. While it is 0 to 5 the cursor sprite is drawn; after 15
     * the reward is paid and it returns to 0.
     */
    private int chestFrame;
    /**
     * Frame counter of the trick-end animation in state 12, reset on entering that state.
     */
    private int animTimer;
    /**
     * True while the chosen chest's opening animation runs; the rest of state 41's handling, input
     * included, is skipped meanwhile.
     */
    private boolean chestOpening;
    /**
     * Shake offsets that state 28's animations add to the background (bgShake) and to the seats
     * (seatShake). drawBackground applies them, and they are cleared when state 28 is left.
     */
    private int bgShakeX;
    private int bgShakeY;
    private int seatShakeX;
    private int seatShakeY;
    /**
     * True while the corner icon animation chosen by effectType is playing.
     */
    private boolean effectActive;
    /**
     * Frame counter of the win/lose screen; keys are accepted only after it passes 25.
     */
    private int anim;
    /**
     * Frame counter cycling 0 to 3 for the continue prompt; halved, it picks one of the two halves
     * of the prompt sprite.
     */
    private int promptFrame;
    /**
     * Points before the kitty is added, recorded at stepTimer 10 of drawResult and shown with
     * addend as a sum.
     */
    private int basePoints;
    /**
     * Kitty points added to board.points once, on stepTimer 11 of drawResult.
     */
    private int addend;
    /**
     * Positions in bubbleText, after the separators have been stripped, where the text colour
     * alternates.
     */
    private int[] colorBreaks;
    /**
     * Wrap result for bubbleText: element 0 is the number of lines and element k + 1 is the length
     * of line k.
     */
    private byte[] lineLengths;
    /**
     * Colour of the first run of bubble text; runs then alternate with accentColor at each break.
     */
    private int textColor;
    private int accentColor;
    /**
     * Text of the one bubble on show. All bubbles share this field, which is why showBubble hides
     * every bubble before setting it.
     */
    private String bubbleText;
    /**
     * Marker that extractColorBreaks strips out of bubbleText and records as a colour break.
     */
    private String separator;
    /**
     * Vertical step in pixels between bubble text lines.
     */
    private int bubbleLineHeight;
    /**
     * Card sprite renderer, built by startGame and set to null by releaseTable.
     */
    private SpriteRenderer deck;
    /**
     * Rules and card state of the current game, created by startGame and set to null by
     * releaseTable.
     */
    private Board board;
    /**
     * Frames since the last bubble; updateIdleChat starts idle chatter once it reaches 160.
     */
    private int chatTimer;
    /**
     * Bids made in the current round. onBid picks different expressions and lines for the first
     * bid and for later bids.
     */
    private int bidCount;
    /**
     * Seat whose turn it is, 0 being the player. While dealing it is the seat that receives the
     * next card, and after a trick it becomes the trick's winner.
     */
    private int currentPlayer;
    /**
     * Hand index under the cursor in states 9 and 11. While bidding it is the highlighted bid
     * slot, with -1 meaning no slot.
     */
    private int cursor;
    /**
     * Frame counters of the running phase (dealing, bidding, result screen); most state setups
     * reset both actionTimer and stepTimer.
     */
    private int actionTimer;
    private int stepTimer;
    /**
     * Turns taken in the bidding round; when it passes four with no declarer, bidding ends with a
     * random trump (state 20).
     */
    private int bidTurns;
    /**
     * Play sub-step: 0 waits for the seat's play, 1 applies it, then 2 to 8 are pause calls before
     * it wraps back to 0 for the next seat.
     */
    private int playStep;
    /**
     * Number of bottom cards drawn on the table while they are laid out (state 6) or taken back
     * (state 8).
     */
    private int animCount;
    /**
     * Plays made so far in the current trick, 0 to 3; the leader's play has index 0.
     */
    private int trickIndex;
    /**
     * Kind of play each seat made last, from board.classifyPlay; startGame fills it with -1 and
     * startRound with 0.
     */
    private int[] playTypes;
    /**
     * Availability of the five bid slots, rebuilt from bidChoices[0] by drawBidPanel on every
     * frame it runs.
     */
    private boolean[] bidSlots;
    /**
     * Expression timer per computer seat at index seat - 1: -1 is idle, any other value counts
     * frames and returns to idle after 20.
     */
    private int[] expressionTimers;
    /**
     * Bubble flag per computer seat at index seat - 1: -1 hidden, any other value shown.
     */
    private int[] bubbleState;
    /**
     * Frames since each bubble appeared: at 0 nothing is drawn, at 1 a half-size bubble, from 2
     * the full bubble with its text; after 40 it is hidden.
     */
    private int[] bubbleStage;
    /**
     * Laps counted when a team's level passes 12 in mode 1. saveMatch stores it in block 1441 and
     * startGame reads it back in mode 1.
     */
    private int streak;
    /**
     * Anchor of each seat's played cards, x in the low 16 bits and y in the high 16 bits. The
     * trick-end animation slides the columns from these anchors to (120, 190).
     */
    private int[] columnPositions;
    /**
     * Group order for layout 0: entry l is the suit scanned at group l, with entry 1 replaced by
     * the trump suit.
     */
    private int[] suitOrder;
    /**
     * Two flying-card points per seat, packed with x in the low 16 bits and y in the high bits;
     * dealing reads index seat * 2 + step for steps 0 and 1.
     */
    private int[] dealPoints;
    /**
     * Per-seat anchor for the declaration cards, packed like columnPositions.
     */
    private int[] bidPositions;
    /**
     * Dealer marker position per seat, x at index seat * 2 and y at seat * 2 + 1.
     */
    private int[] dealerMarks;
    /**
     * dx, dy pairs for the three frames of the flying score icon, read at index frame * 2 and
     * frame * 2 + 1.
     */
    private int[] bounceOffsets;
    // Bubble anchor per seat, packed as x << 16 | y.
    private int[] bubbleAnchors;

    /**
     * Sets the screen defaults and queues state 2, whose setup calls startGame when
     * applyPendingState first runs. That setup reads seats and characters, so initProgress has to
     * be called before then.
     */
    public GameBoard(GameHost host) {
        gold = 0;
        usedItem = -1;
        pendingState = -1;
        prevState = -1;
        runSetup = true;
        textBox = new Menu();
        hintVisible = true;
        ringCounter = 3;
        ringIndex = 6;
        skillTextKey = -1;
        roomTextKey = -1;
        slotX = new int[]{29, 84, 142, 33, 86, 141};
        slotY = new int[]{98, 91, 81, 177, 165, 154};
        lastItemIndex = -1;
        quantity = 1;
        upgradeTextKey = -1;
        effectId = 0;
        effectReturn = 0;
        effectFrame = 0;
        menuFromBottom = 0;
        effectType = -1;
        transitionFrame = 0;
        menuIndex = 0;
        bgShakeX = 0;
        bgShakeY = 0;
        seatShakeX = 0;
        seatShakeY = 0;
        textColor = 0;
        accentColor = 255;
        bubbleText = "";
        separator = "";
        bubbleLineHeight = 20;
        chatTimer = 0;
        bidCount = 0;
        currentPlayer = 0;
        cursor = 0;
        playStep = 0;
        animCount = 0;
        trickIndex = 0;
        columnPositions = new int[]{15401075, 12583087, 9830515, 12582967};
        suitOrder = new int[]{4, -1, 0, 1, 2, 3};
        dealPoints = new int[]{15728750, 21889134, 12124322, 12124367, 10485870, 8519791, 12124223, 12124178};
        bidPositions = new int[]{15401075, 12583087, 9830515, 12582967};
        dealerMarks = new int[]{1, 255, 215, 80, 95, 25, 4, 80};
        bounceOffsets = new int[]{0, 0, -3, 4, -8, -1};
        bubbleAnchors = new int[]{14549045, 4456485, 1048629};
        this.host = host;
        // Only queued here: nothing changes until the host calls applyPendingState.
        setPendingState(2, true);
        textBox.setColor(0, 16711680);
        // Text given to textBox switches between its two colours at each '|'.
        textBox.setToggleChar('|');
    }

    /**
     * Calls release on the background, effect, card, head, UI and map sheets and on the menu sheet
     * in one go. The picker's and shop's own sheets are released by applyPendingState when those
     * states are left.
     */
    public static void releaseImages() {
        Resources.bgSheet.release();
        Resources.effSheet.release();
        Resources.cardSheet.release();
        Resources.headSheet.release();
        Resources.uiSheet.release();
        Resources.mapSheet.release();
        UiSprites.menuSheet.release();
    }

    /**
     * Used by initProgress, by startGame in mode 0 and by restore when no seating is saved.
     */
    private void assignDefaultSeats() {
        // seats 0 to 3 take characters 0, 5, 7 and 3 respectively.
        seats[0] = characters[0];
        seats[2] = characters[7];
        seats[1] = characters[5];
        seats[3] = characters[3];
    }

    /**
     * Builds the eight characters, four seats and nineteen items, then loads ownership, skill
     * flags, item counts and tip flags from storage. It has to run before restore, saveSeats and
     * any state setup that touches seats, characters or items.
     */
    public final void initProgress() {
        characters = new Slot[8];
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new Slot((byte) i);
        }
        seats = new Slot[4];
        // This must run after characters is filled. seats holds the same Slot objects, not
        // copies, so ownership changes show through both arrays.
        assignDefaultSeats();
        items = new Cell[19];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Cell(i);
        }
        for (int i = 0; i < characters.length; i++) {
            // Ownership is block 257 indexed by character; only a stored 1 counts as owned.
            characters[i].setOwned(Game.load(257, i) == 1);
        }
        // The first character is always available
        if (!characters[0].isOwned()) {
            characters[0].setOwned(true);
            // Game.save takes the value first, then the block and index, the same order saveOwned
            // uses.
            Game.save(1, 257, 0);
            Game.commit();
        }
        for (int i = 0; i < characters.length; i++) {
            for (int j = 0; j < characters[i].getSkills().length; j++) {
                // Skill flags in block 385 are stored character by character. Entry (skills per
                // character * character) + skill is used, so every character must have the same
                // skill count for the indexes not to overlap.
                characters[i].getSkills()[j].setEnabled(Game.load(385, (characters[i].getSkills().length * i) + j) == 1);
            }
        }
        for (int i = 0; i < items.length; i++) {
            // Counts come from block 1025 at the item's index, the same slots saveItems writes.
            items[i].setCount(Game.load(1025, i));
        }
        for (int i = 0; i < tipsShown.length; i++) {
            // Block 1457 holds the one-time tip flags, so a tip shown once stays hidden.
            tipsShown[i] = Game.load(1457, i) == 1;
        }
    }

    /**
     * Draws UI image 2, the arrow placed beside a selection. Screens pair mode 1 on the left with
     * mode 0 on the right so the two arrows mirror each other.
     */
    public static void drawSideArrow(Graphics graphics, int x, int y, int anchor, int mode) {
        Image image = Resources.uiSheet.getImage(2);
        // mode selects the draw mode: plain draw, Game.drawImageMirror, or Game.drawImage with
        // transform 5 or 6. Any other value draws nothing.
        switch (mode) {
            case 0:
                graphics.drawImage(image, x, y, anchor);
                return;
            case 1:
                Game.drawImageMirror(image, x, y, anchor);
                return;
            case 2:
                Game.drawImage(image, x, y, anchor, 5);
                return;
            case 3:
                Game.drawImage(image, x, y, anchor, 6);
                return;
            default:
                return;
        }
    }

    /**
     * Draws UI image 3 in the same four modes; the upgrade screen uses it to mark the row without
     * focus.
     */
    private static void drawIdleArrow(Graphics graphics, int x, int y, int anchor, int mode) {
        Image image = Resources.uiSheet.getImage(3);
        switch (mode) {
            case 0:
                // Anchor 3 is HCENTER|VCENTER, so the idle arrow is always centred on (x, y),
                // unlike drawSideArrow, which takes its anchor from the caller.
                graphics.drawImage(image, x, y, 3);
                return;
            case 1:
                Game.drawImageMirror(image, x, y, 3);
                return;
            case 2:
                Game.drawImage(image, x, y, 3, 5);
                return;
            case 3:
                Game.drawImage(image, x, y, 3, 6);
                return;
            default:
                return;
        }
    }

    /**
     * Draws a bordered panel: a light fill inset 11 and 10 pixels, then one-pixel bands in several
     * colours along each edge, and image corners. Horizontal bands run width - 30 pixels from x +
     * 15, so width must be at least 30 as well.
     */
    public static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15923640);
        // Inner fill first, so the border bands drawn after it overlap its edges.
        graphics.fillRect(x + 11, y + 10, width - 22, height - 20);
        graphics.setColor(4861209);
        graphics.fillRect(x + 15, y + 6, width - 30, 1);
        // The vertical edges start 30 pixels down and span height - 44 pixels, so the panel needs width
        // of at least 30 and height of at least 44 for the lengths to stay non-negative.
        graphics.fillRect(x + 5, y + 30, 1, height - 44);
        graphics.fillRect(x + 15, (y + height) - 6, width - 30, 1);
        graphics.fillRect((x + width) - 6, y + 30, 1, height - 44);
        graphics.setColor(11699007);
        graphics.fillRect(x + 15, y + 7, width - 30, 1);
        graphics.fillRect(x + 6, y + 30, 1, height - 44);
        graphics.fillRect((x + width) - 7, y + 30, 1, height - 44);
        graphics.setColor(16171365);
        graphics.fillRect(x + 15, (y + height) - 7, width - 30, 1);
        graphics.setColor(9520663);
        graphics.fillRect(x + 15, y + 8, width - 30, 1);
        graphics.fillRect(x + 7, y + 30, 4, height - 44);
        graphics.fillRect(x + 15, ((y + height) - 8) - 1, width - 30, 2);
        graphics.fillRect((x + width) - 11, y + 30, 4, height - 44);
        graphics.setColor(6368525);
        graphics.fillRect(x + 15, y + 9, width - 30, 1);
        graphics.fillRect(x + 15, ((y + height) - 8) - 2, width - 30, 1);
        graphics.setColor(11710783);
        graphics.fillRect(x + 15, y + 10, width - 30, 1);
        graphics.fillRect(x + 11, y + 30, 1, height - 44);
        graphics.fillRect(x + 15, ((y + height) - 8) - 3, width - 30, 1);
        graphics.fillRect((x + width) - 12, y + 30, 1, height - 44);
        // The corner images are read through uiSheet.image, so each getImage call must come
        // directly before the draws that use its image.
        Resources.uiSheet.getImage(9);
        // Image 9 gives the top corners, drawn TOP|LEFT (20) on the left and mirrored TOP|RIGHT
        // (24) on the right; image 8 gives the bottom corners with BOTTOM|LEFT (36) and
        // BOTTOM|RIGHT (40), each inset 3 pixels.
        graphics.drawImage(Resources.uiSheet.image, x, y, 20);
        Game.drawImageMirror(Resources.uiSheet.image, x + width, y, 24);
        Resources.uiSheet.getImage(8);
        graphics.drawImage(Resources.uiSheet.image, x + 3, y + height, 36);
        Game.drawImageMirror(Resources.uiSheet.image, (x + width) - 3, y + height, 40);
    }

    /**
     * Covers the whole 240 by 320 screen, the size every screen here is laid out for.
     */
    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Scrolls a one-line key hint across y 36 while bidding, then hides it for a random pause
     * before the next pass.
     */
    private void drawHintScroll(Graphics graphics) {
        if (!hintEnabled) {
            return;
        }
        // Between two passes the hint stays hidden for a random number of frames
        if (!hintVisible) {
            hintPauseTicks++;
            // A new random threshold is drawn every frame, so the pause ends on the first frame
            // whose count reaches that frame's draw.
            if (hintPauseTicks >= Game.random(500, 3000)) {
                hintVisible = true;
                hintPauseTicks = 0;
            }
            return;
        }
        // Translucent white strip one text line high behind the moving text.
        fillTranslucentRect(0, 36, 240, Game.lineHeight, 16777215, 60);
        graphics.setColor(14430745);
        // x starts at 240, just past the right edge, and moves left as hintScrollX grows.
        graphics.drawString("1、3键可以快速切换花色。     0键可以让电脑推荐出牌。     按住8键可以全览手牌。", 240 - hintScrollX, 36, 20);
        hintScrollX += 2;
        // A pass ends once the text's right end has left the screen: a 300-pixel string needs
        // hintScrollX above 540, which takes 271 frames at 2 pixels.
        if (hintScrollX > 240 + Game.font.stringWidth("1、3键可以快速切换花色。     0键可以让电脑推荐出牌。     按住8键可以全览手牌。")) {
            hintScrollX = 0;
            hintVisible = false;
        }
    }

    private void drawHandIfHeld(Graphics graphics) {
        // The hand panel is shown only while key 8 (56) or down (-2) is held.
        if (Game.heldKey == 56 || Game.heldKey == -2) {
            drawHandOverview(graphics, 0);
        }
    }

    // Lists the player's hand in rows of ten: suitless cards first, then the current suit, then the remaining suits
    private void drawHandOverview(Graphics graphics, int unused) {
        // Cards are laid out in rows of ten, 14 pixels apart horizontally and 30 pixels apart
        // vertically, starting at (13, 68). Empty slots (value 0 or less) in row 0 of board.hands
        // are skipped, and the loop covers the dealt cards and the bottom cards.
        drawPanelFrame(graphics, 0, 55, 240, 210);
        int x0 = 13;
        int y = 68;
        // Scans the dealt cards plus the bottom cards, because before the exchange hands[0] holds
        // both.
        int handSize = board.columnLimit + board.bottomCount;
        int count0 = 0;
        int count1 = 0;
        for (int i = 0; i < handSize; i++) {
            // First group: cards whose suitOf is -1.
            if (board.hands[0][i] > 0 && board.suitOf(board.hands[0][i]) == -1) {
                count0++;
                // Raw suits below 4 draw their own suit at face - 1; raw suit 4 draws suit 1 at
                // face 13 and any higher raw suit suit 0 at face 13. The later groups use the same
                // rule.
                if (board.rawSuit(board.hands[0][i]) < 4) {
                    deck.drawCard(graphics, x0, y, board.rawSuit(board.hands[0][i]), board.faceOf(board.hands[0][i]) - 1);
                } else {
                    deck.drawCard(graphics, x0, y, board.rawSuit(board.hands[0][i]) == 4 ? 1 : 0, 13);
                }
                // Only the tenth card of a group starts a second row; x returns to 13 and y moves
                // down 30.
                if (count0 == 10) {
                    x0 = 13;
                    y += 30;
                } else {
                    x0 += 14;
                }
            }
        }
        int x1 = 13;
        // The next group starts on a new row unless this one ended exactly on its tenth card,
        // where y already moved; an empty group takes no row. With 7 cards y moves down 30 once.
        if (count0 > 0 && count0 != 10) {
            y += 30;
        }
        boolean[] suitLeft = {true, true, true, true};
        // With no current suit, suit 0 is listed first. The flags in suitLeft then take each remaining
        // suit in ascending order, so all four suits appear exactly once after the suitless group.
        int suit = board.trumpSuit == -1 ? 0 : board.trumpSuit;
        for (int i = 0; i < handSize; i++) {
            if (board.hands[0][i] > 0 && board.suitOf(board.hands[0][i]) == suit) {
                count1++;
                if (board.rawSuit(board.hands[0][i]) < 4) {
                    deck.drawCard(graphics, x1, y, board.rawSuit(board.hands[0][i]), board.faceOf(board.hands[0][i]) - 1);
                } else {
                    deck.drawCard(graphics, x1, y, board.rawSuit(board.hands[0][i]) == 4 ? 1 : 0, 13);
                }
                if (count1 == 10) {
                    x1 = 13;
                    y += 30;
                } else {
                    x1 += 14;
                }
            }
        }
        int x2 = 13;
        if (count1 > 0 && count1 != 10) {
            y += 30;
        }
        // Each finished suit is struck from suitLeft and the lowest remaining suit comes next:
        // with suit 2 listed first the order continues 0, 1, 3.
        suitLeft[suit] = false;
        for (int i = 0; i < suitLeft.length; i++) {
            if (suitLeft[i]) {
                suit = i;
                break;
            }
        }
        int count2 = 0;
        for (int i = 0; i < handSize; i++) {
            if (board.hands[0][i] > 0 && board.suitOf(board.hands[0][i]) == suit) {
                count2++;
                if (board.rawSuit(board.hands[0][i]) < 4) {
                    deck.drawCard(graphics, x2, y, board.rawSuit(board.hands[0][i]), board.faceOf(board.hands[0][i]) - 1);
                } else {
                    deck.drawCard(graphics, x2, y, board.rawSuit(board.hands[0][i]) == 4 ? 1 : 0, 13);
                }
                if (count2 == 10) {
                    x2 = 13;
                    y += 30;
                } else {
                    x2 += 14;
                }
            }
        }
        int x3 = 13;
        if (count2 > 0 && count2 != 10) {
            y += 30;
        }
        suitLeft[suit] = false;
        for (int i = 0; i < suitLeft.length; i++) {
            if (suitLeft[i]) {
                suit = i;
                break;
            }
        }
        int count3 = 0;
        for (int i = 0; i < handSize; i++) {
            if (board.hands[0][i] > 0 && board.suitOf(board.hands[0][i]) == suit) {
                count3++;
                if (board.rawSuit(board.hands[0][i]) < 4) {
                    deck.drawCard(graphics, x3, y, board.rawSuit(board.hands[0][i]), board.faceOf(board.hands[0][i]) - 1);
                } else {
                    deck.drawCard(graphics, x3, y, board.rawSuit(board.hands[0][i]) == 4 ? 1 : 0, 13);
                }
                if (count3 == 10) {
                    x3 = 13;
                    y += 30;
                } else {
                    x3 += 14;
                }
            }
        }
        int x4 = 13;
        if (count3 > 0 && count3 != 10) {
            y += 30;
        }
        suitLeft[suit] = false;
        for (int i = 0; i < suitLeft.length; i++) {
            if (suitLeft[i]) {
                suit = i;
                break;
            }
        }
        int count4 = 0;
        for (int i = 0; i < handSize; i++) {
            if (board.hands[0][i] > 0 && board.suitOf(board.hands[0][i]) == suit) {
                count4++;
                if (board.rawSuit(board.hands[0][i]) < 4) {
                    deck.drawCard(graphics, x4, y, board.rawSuit(board.hands[0][i]), board.faceOf(board.hands[0][i]) - 1);
                } else {
                    deck.drawCard(graphics, x4, y, board.rawSuit(board.hands[0][i]) == 4 ? 1 : 0, 13);
                }
                if (count4 == 10) {
                    x4 = 13;
                    y += 30;
                } else {
                    x4 += 14;
                }
            }
        }
    }

    /**
     * Draws the left half of UI image 27 along the bottom edge; the right half is added only in
     * the case checked below.
     */
    private void drawBottomBar() {
        Image image = Resources.uiSheet.getImage(27);
        int width = image.getWidth();
        int height = image.getHeight();
        Game.drawRegion(image, 0, 320 - height, 0, 0, width / 2, height);
        if (host.mode == 0) {
            return;
        }
        // The right half appears only when host.mode is not 0 and state is 11.
        if (state != 11) {
            return;
        }
        Game.drawRegion(image, 240 - (width / 2), 320 - height, width / 2, 0, width / 2, height);
    }

    // Draws value centred on centerX using a strip of digit glyphs, each digitWidth pixels wide
    private static void drawNumber(Graphics graphics, Image image, int digitWidth, int value, int centerX, int y, int anchor) {
        // A missing image draws nothing.
        if (image != null) {
            String text = String.valueOf(value);
            int length = text.length();
            int height = image.getHeight();
            // Each glyph takes digitWidth + 1 pixels, so the number is centred on centerX. For example, 3 digits
            // at width 7 span 24 pixels and start at centerX - 12.
            int startX = centerX - ((length * (digitWidth + 1)) / 2);
            for (int i = 0; i < length; i++) {
                // The strip holds the digits 0 to 9 side by side, and digit d is cut from x = d *
                // digitWidth.
                Game.drawRegion(image, startX + (i * (digitWidth + 1)), y, Integer.parseInt(text.substring(i, Math.min(i + 1, length))) * digitWidth, 0, digitWidth, height);
            }
        }
    }

    /**
     * An alpha of 0 or below skips the call entirely.
     */
    private static void fillTranslucentRect(int x, int y, int width, int height, int color, int alpha) {
        if (alpha > 0) {
            Primitives.fillTranslucent(x, y, width, height, color, alpha);
        }
    }

    private void drawGoldCount(Graphics graphics) {
        if (host.mode == 1) {
            // The gold icon and the gold count are drawn only in host.mode 1. Anchor 17 is
            // TOP|HCENTER, and both are centred on x = 30.
            graphics.drawImage(Resources.uiSheet.getImage(25), 30, 1, 17);
            drawNumber(graphics, Resources.uiSheet.getImage(30), 7, gold, 30, 15, 17);
        }
    }

    // Draws the skills screen (state 37) and handles its keys.
    private void drawSkills(final Graphics g) {
        GameBoard.drawPanelFrame(g, 20, 20, 200, 280);
        // Lists the skills of seat 0's character, one row per skill, starting 15 pixels inside the
        // panel.
        final int skillCount = this.seats[0].getSkills().length;
        final int textWidth = 174;
        for (int i = 0; i < skillCount; i++) {
            boolean active = this.seats[0].getSkills()[i].isEnabled();
            if (this.skillCursor == i) {
                g.setColor(0x4ac0ba);
                // Highlight bar behind the cursor row, at the same y as that row's text.
                g.fillRect(20 + 13, 20 + 15 + i * Game.lineHeight, textWidth, Game.lineHeight);
            }
            g.setColor(0x2d08cf);
            if (!active) {
                g.setColor(0x737373);
            }
            g.drawString(this.seats[0].getSkills()[i].getName(), 20 + 13, 20 + 15 + i * Game.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
            // Status column: an enabled skill 2 shows a fixed label, other enabled skills their
            // price followed by the currency word, and disabled skills a locked label, drawn in a
            // different colour.
            g.setColor((active) ? 0x175c0d : 0xfa3a35);
            String statusText = (active) ? ((i == 2) ? "被动" : this.seats[0].getSkills()[i].getPrice() + "元宝") : "未开启";
            g.drawString(statusText, 20 + 150, 20 + 15 + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // The description area starts 10 pixels below the last skill row.
        int descY = 20 + 15 + skillCount * Game.lineHeight + 10;
        int descHeight = 265 - skillCount * Game.lineHeight - 25;
        // The description is set and laid out again only when the highlighted skill changes. The
        // cached skillTextKey stops this from running every frame, and the scroll restarts from 0.
        if (this.skillTextKey != skillCursor) {
            this.skillTextKey = skillCursor;
            this.textBox.setText("说明："
                    + ((skillCursor == 0) ? "只能在打牌前使用，"
                    : "") + this.seats[0].getSkills()[skillCursor].getDescription());
            // Laid out 174 pixels wide and up to 20 lines tall.
            this.textBox.setRange(textWidth, 20 * Game.lineHeight);
            skillScroll = 0;
        }
        // Scrolling starts only when the laid-out text is taller than the space left below the
        // list. descHeight shrinks as the skill count grows: with 4 skills and a line height of 16 it
        // is 265 - 64 - 25 = 176.
        final boolean needScroll = textBox.lineCount * Game.lineHeight > descHeight;
        // The clip keeps the scrolling description inside its area, 5 pixels short of descHeight.
        g.setClip(20 + 13, descY, textWidth, descHeight - 5);
        g.setColor(0x0);
        // When scrolling, the text starts one line above the bottom of the visible area and moves
        // up by skillScroll. It enters from the bottom instead of starting at the top.
        this.textBox.paint(20 + 13, descY + ((needScroll) ? (descHeight - Game.lineHeight - this.skillScroll) : 0), null, 0, Graphics.TOP | Graphics.LEFT);
        if (needScroll) {
            this.skillScroll += 2;
            // The offset wraps to 0 once the whole text has risen past the top of the clip. That
            // happens after descHeight plus the text height, minus one line of travel.
            if (this.skillScroll > descHeight + textBox.lineCount * Game.lineHeight - Game.lineHeight) {
                this.skillScroll = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        // The left label depends on whether the highlighted skill is enabled.
        GameHost.setLeftLabel(this.seats[0].getSkills()[skillCursor].isEnabled() ? "使用" : "开启");
        GameHost.setRightLabel("返回");
        g.drawImage(Resources.uiSheet.getImage(20), 120,
                319, Graphics.BOTTOM | Graphics.HCENTER);
        if (!Dialogs.isActive()) {
            // confirmState 10 is set after a success message. The message has to be dismissed, which this
            // branch waits for, before a queued skill action switches to state 13.
            if (this.confirmState == 10) {
                if (this.actionPending) {
                    GameBoard.this.setPendingState(13, true);
                }
                this.confirmState = 0;
                return;
            }
            // Dialog answers are handled before this frame's keys; confirmState tells which dialog
            // was answered.
            if (Dialogs.isAccepted()) {
                Dialogs.dismiss();
                // The unlock prompt was accepted: the upgrade screen opens on its skill row for
                // this character and skill, and lastScene 37 makes its back key return here.
                if (this.confirmState == 1) {
                    GameBoard.this.setPendingState(33, true);
                    this.lastScene = 37;
                    this.charCursor = this.seats[0].getRole();
                    this.upgradeSkill = skillCursor;
                    this.focus = 1;
                    this.confirmState = 0;
                } else if (this.confirmState == 2) {
                    // Role 7's first skill needs a suit, so the flow moves on to confirmState 3 and the
                    // suit is applied only after a choice is made. The price is still deducted
                    // below in this same pass.
                    if (this.seats[0].getRole() == 7 && skillCursor == 0) {
                        Dialogs.showChoice("请选择花色", Resources.suitNames);
                        this.confirmState = 3;
                    } else {
                        Dialogs.showMessage("使用成功。", 0xf);
                        this.confirmState = 10;
                    }
                    // The price is taken here for every skill used, including role 7's suit
                    // choice, which is applied only after the choice.
                    gold -= this.seats[0].getSkills()[skillCursor].getPrice();
                    // Effects by role and skill: skill 0 sets the trump suit (roles 0 to 4) or
                    // moves the level rank (roles 5 and 6), skill 1 changes the points, skill 2
                    // does nothing here, and skill 3 arms actionPending with actionLevel role + 1.
                    switch (this.seats[0].getRole()) {
                        case 0:
                            switch (skillCursor) {
                                case 0:
                                    this.board.setSuit(3);
                                    startEffect(0);
                                    break;
                                case 1:
                                    // Math.max keeps points at 0 or above: 7 minus 10 gives 0.
                                    this.board.setPoints(Math.max(0, this.board.points - 10));
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 1;
                                    break;
                            }
                            break;
                        case 1:
                            switch (skillCursor) {
                                case 0:
                                    this.board.setSuit(1);
                                    startEffect(0);
                                    break;
                                case 1:
                                    this.board.setPoints(Math.max(0, this.board.points - 20));
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 2;
                                    break;
                            }
                            break;
                        case 2:
                            switch (skillCursor) {
                                case 0:
                                    this.board.setSuit(0);
                                    startEffect(0);
                                    break;
                                case 1:
                                    this.board.setPoints(this.board.points + 10);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 3;
                                    break;
                            }
                            break;
                        case 3:
                            switch (skillCursor) {
                                case 0:
                                    this.board.setSuit(2);
                                    startEffect(0);
                                    break;
                                case 1:
                                    this.board.setPoints(this.board.points + 20);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 4;
                                    break;
                            }
                            break;
                        case 4:
                            switch (skillCursor) {
                                case 0:
                                    this.board.setSuit(-1);
                                    startEffect(0);
                                    break;
                                case 1:
                                    // Integer halving: 35 points become 17.
                                    this.board.setPoints(this.board.points / 2);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 5;
                                    break;
                            }
                            break;
                        case 5:
                            switch (skillCursor) {
                                case 0:
                                    // The rank wraps from 14 back to 3, so a level rank of 14
                                    // becomes 3.
                                    this.board.setRank((this.board.levelRank + 1 > 14) ? 3 : this.board.levelRank + 1);
                                    startEffect(1);
                                    break;
                                case 1:
                                    this.board.setPoints(0);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 6;
                                    break;
                            }
                            break;
                        case 6:
                            switch (skillCursor) {
                                case 0:
                                    // The rank wraps the other way, so a level rank of 3 becomes
                                    // 14.
                                    this.board.setRank((this.board.levelRank - 1 < 3) ? 14 : this.board.levelRank - 1);
                                    startEffect(1);
                                    break;
                                case 1:
                                    // Shifting left by 1 doubles the points, so 30 becomes 60;
                                    // role 7's skill 1 shifts by 2, turning 30 into 120.
                                    this.board.setPoints(this.board.points << 1);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 7;
                                    break;
                            }
                            break;
                        case 7:
                            switch (skillCursor) {
                                case 0:
                                    Dialogs.showChoice("请选择花色", Resources.suitNames);
                                    break;
                                case 1:
                                    this.board.setPoints(this.board.points << 2);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionLevel = 8;
                                    break;
                            }
                            break;
                    }
                    // skillUsed marks that a once-per-round skill has been used. The check below blocks
                    // indexes 0 and 1 while it is set.
                    this.skillUsed = true;
                } else if (this.confirmState == 3) {
                    // Board.skipFirstOption lowers the chosen index by one before it becomes the
                    // suit.
                    this.board.setSuit(Dialogs.getSelection() + ((Board.skipFirstOption) ? -1 : 0));
                    Dialogs.showMessage("使用成功。", 0xf);
                    this.confirmState = 0;
                    startEffect(0);
                }
            }
            // Keys are read only while no dialog is open.
            switch (GameHost.mapKey(Game.keyCode)) {
                // -7 returns to play (11).
                case -7:
                    GameBoard.this.setPendingState(11, true);
                    // Leaving with skillOpener at 36 clears the once-per-round flag.
                    if (this.skillOpener == 36) {
                        this.skillUsed = false;
                        return;
                    }
                    break;
                case 53:
                case -6:
                case -5:
                    if (this.seats[0].getSkills()[skillCursor].isEnabled() == false) {
                        this.confirmState = 1;
                        Dialogs.showConfirm("该技能尚未开启，是否到升级中心进行开启？", "是", "否");
                        return;
                    }
                    // Skill 0 may be used only when skillOpener is 36, and skill 1 only when it is
                    // not. The order of the checks sets which refusal message is shown first.
                    if (skillCursor == 0 && this.skillOpener != 36) {
                        Dialogs.showMessage("此技能只能在打牌前使用。", 0xf);
                        return;
                    }
                    if (skillCursor == 1 && this.skillOpener == 36) {
                        Dialogs.showMessage("此技能只能在打牌中使用。", 0xf);
                        return;
                    }
                    if (this.skillUsed && skillCursor <= 1) {
                        Dialogs.showMessage("每局限用一次，本局不能再使用此技能了。", 0xf);
                        return;
                    }
                    if (this.gold < this.seats[0].getSkills()[skillCursor].getPrice()) {
                        Dialogs.showMessage("元宝不足！", 0xf);
                        return;
                    }
                    if (skillCursor == 2) {
                        Dialogs.showMessage("此技能为被动技能，自动生效。", 0xf);
                        return;
                    }
                    this.confirmState = 2;
                    Dialogs.showConfirm("是否使用此技能？", "是", "否");

                    break;
                case -2:
                case 56:
                    // -2 and '8' move the cursor down, wrapping to the top; the scroll restarts so
                    // the new description enters from the bottom.
                    skillCursor++;
                    if (skillCursor > skillCount - 1) {
                        this.skillCursor = 0;
                    }
                    skillScroll = 0;
                    break;
                case -1:
                case 50:
                    this.skillCursor--;
                    if (this.skillCursor < 0) {
                        this.skillCursor = skillCount - 1;
                    }
                    skillScroll = 0;
                    break;
            }
        }
    }

    /**
     * Item list screen (state 35): a white window listing names and counts, a scrolling
     * description below, and the select key spending one of the highlighted item.
     */
    private void drawItems(final Graphics g) {
        final int sx = 30;
        final int sy = 50;
        final int w = 180;
        final int h = 220;
        g.setClip(sx, sy, w, h);
        g.setColor(0xffffff);
        g.fillRect(sx, sy, w, h);
        // Rows that fit with two lines kept free: with a line height of 16, (220 - 32) / 16 = 11
        // rows.
        final int showCount = (h - (Game.lineHeight << 1)) / Game.lineHeight;
        final int len = this.items.length;
        for (int i = 0; i < showCount; i++) {
            g.setColor((this.itemCursor == this.listTop + i) ? 0xffff00 : 0);
            g.drawString(this.items[this.listTop + i].getName(), 75, sy + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
            g.drawString("" + this.items[this.listTop + i].getCount(), 165, sy + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0);
        // The description scrolls leftwards in the row after the list, starting at the window's
        // right edge.
        g.drawString(this.items[this.itemCursor].getDescription(), sx + w - this.animOffset, sy + (showCount + 1) * Game.lineHeight, Graphics.TOP | Graphics.LEFT);
        this.animOffset += 3;
        if (this.animOffset > w + Game.font.stringWidth(this.items[this.itemCursor].getDescription())) {
            this.animOffset = 0;
        }
        g.setClip(0, 0, 240, 320);
        if (!Dialogs.isActive()) {
            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    // The back key returns to the state that opened this screen.
                    GameBoard.this.setPendingState(this.prevState, true);
                    return;
                case 53:
                case -6:
                case -5:
                    // usedItem stays -1 until an item is used. After that, further use on this
                    // screen is refused until it is reset elsewhere.
                    if (this.usedItem != -1) {
                        Dialogs.showMessage("不能再使用更多道具了！", 10);
                        return;
                    }
                    if (this.items[this.itemCursor].getCount() <= 0) {
                        Dialogs.showMessage("数量不足！", 10);
                        return;
                    }
                    // usedItem keeps the item's id, which startRound maps to a rigged deal.
                    this.usedItem = this.items[this.itemCursor].getId();
                    this.items[this.itemCursor].use(1);
                    Dialogs.showMessage("道具使用成功！", 10);

                    break;
                case -2:
                case 56:
                    // The cursor stops at both ends, and listTop follows it one row at a time to
                    // keep it inside the window.
                    if (this.itemCursor < len - 1) {
                        this.itemCursor++;
                    }
                    if (this.itemCursor > this.listTop + showCount - 1) {
                        this.listTop++;
                    }
                    this.animOffset = 0;
                    break;
                case -1:
                case 50:
                    if (this.itemCursor > 0) {
                        this.itemCursor--;
                    }
                    if (this.itemCursor < this.listTop) {
                        this.listTop--;
                    }
                    this.animOffset = 0;
                    break;
            }
        }
    }

    /**
     * Shop grid shared by states 32, 38 and 39: six items of the current page with counts, a
     * bobbing cursor, and a panel with the selected item's name and scrolling price and
     * description.
     */
    private void drawShop(final Graphics g) {

        GameBoard.fillBackground(g, 0);
        g.drawImage(Resources.mapSheet.getImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawGoldCount(g);
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            this.items[this.page * 6 + i].draw(g, this.slotX[i], this.slotY[i]);
            // The count sits under each slot with small per-slot vertical adjustments; the
            // absolute item index is page * 6 + slot, so page 2 slot 5 is item 17.
            GameBoard.drawNumber(g, Resources.uiSheet.getImage(31), 8, this.items[this.page * 6 + i].getCount(), this.slotX[i] + 20, this.slotY[i] + 49 + ((i == 0) ? 4 : (i == 2) ? 1 : (i >= 3) ? 4 : 0), Graphics.HCENTER | Graphics.TOP);
            if (this.itemCursor == i) {
                // animOffset / 3 is 0 or 1, so the cursor arrow shifts one pixel every three
                // frames.
                Game.drawImage(Resources.uiSheet.getImage(21), this.slotX[i] + 23 -
                        this.animOffset / 3, this.slotY[i] + 20, Graphics.TOP | Graphics.LEFT, 4);
            }

        }
        if (this.lastItemIndex != this.page * 6 + this.itemCursor) {
            this.lastItemIndex = this.page * 6 + itemCursor;
            // Each '|' switches textBox to its other colour, so the price between them stands out
            // from the text after it.
            this.textBox.setText(
                    "|" + this.items[this.page * 6 + itemCursor].getPrice()
                    + "|元宝," + this.items[this.page * 6 + itemCursor].getDescription());
            this.textBox.setRange(120, 320);
        }
        GameBoard.drawPanelFrame(g, 45, 245, 150, 75);
        g.setColor(0);
        g.drawString(this.items[this.page * 6 + itemCursor].getName(), 120, 258, Graphics.HCENTER | Graphics.TOP);
        g.setClip(45, 280, 150, 27);
        // With a line height of 16 the text starts at 280 + 27 - 16 = 291, inside the 27-pixel
        // clip from y 280, and rises one pixel per frame.
        this.textBox.paint(45 + 15, 280 - this.descScroll + 75 - 48 - Game.lineHeight, null, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        descScroll++;
        // The scroll wraps once the last line has risen through the clip.
        if (descScroll >= 27 + Game.lineHeight * textBox.lineCount - Game.lineHeight) {
            descScroll = 0;
        }
        this.animOffset++;
        this.animOffset %= 6;
    }

    /**
     * Use/buy menu (state 38) drawn over the shop: two buttons, and using an item starts the round
     * with that item's effect.
     */
    private void drawUseBuyMenu(final Graphics g) {

        this.drawShop(g);
        GameHost.setLeftLabel("确定");
        GameHost.setRightLabel("返回");
        GameBoard.drawPanelFrame(g, 75, 125, 90, 70);
        for (int i = 0; i < Resources.useBuyLabels.length; i++) {
            if (this.buttonIndex == i) {
                g.setColor(0x944510);
                g.fillRect(88, 125 + 13 + i * 22, 64, 22);
            }
            g.setColor(0);
            if (this.buttonIndex == i) {
                g.setColor(0xffff00);
            }
            g.drawString(Resources.useBuyLabels[i], 120, 125 + 13 + i * 22 + (22 - Game.lineHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        }

        if (!Dialogs.isActive()) {
            // After the use message closes: item 17 sets winItemUsed and actionPending with level
            // 1 and goes to the result phase (13); any other item starts the round with its rigged
            // deal.
            if (this.confirmState == 10) {
                // Item id 17 queues action type 1 and goes to state 13 instead of starting the
                // round. usedItem is cleared so that the action is not triggered again.
                if (this.usedItem == 17) {
                    this.winItemUsed = true;
                    this.actionPending = true;
                    this.actionLevel = 1;
                    this.setPendingState(13, true);
                    this.usedItem = -1;
                } else {
                    startRound();
                }
                this.confirmState = 0;
                return;
            }
            if (Dialogs.isAccepted()) {
                Dialogs.dismiss();
                // Accepting with none in stock leads to the buy screen; otherwise one item is
                // spent and its id kept for the deal.
                if (this.items[this.page * 6 + this.itemCursor].getCount() <= 0) {
                    GameBoard.this.setPendingState(39, true);
                } else {
                    this.items[this.page * 6 + itemCursor].use(1);
                    this.usedItem = this.items[this.page * 6 + itemCursor].getId();
                    Dialogs.showMessage("使用成功！", 20);
                    this.confirmState = 10;
                }
            }
            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameBoard.this.setPendingState(this.prevState, true);
                    return;
                case 53:
                case -6:
                case -5:
                    // Button 0 asks either to buy, when none are left, or to use; button 1 goes
                    // straight to the buy screen.
                    switch (buttonIndex) {
                        case 0:
                            if (this.items[this.page * 6 + itemCursor].getCount() <= 0) {
                                Dialogs.showConfirm("数量不足，是否购买？", "是", "否");
                            } else {
                                Dialogs.showConfirm("是否使用此物品？", "是", "否");
                            }
                            break;
                        case 1:
                            GameBoard.this.setPendingState(39, true);
                            break;
                    }

                    break;

                case -2:
                case 56:
                case -1:
                case 50:
                    // Any vertical key toggles between the two buttons.
                    buttonIndex = 1 - buttonIndex;
                    break;
            }
        }
    }

   // Queues state 28, which plays the effect and then returns to returnState.
   private void beginTransition(int effect, int returnState) {
      // transitionFrame is reset so the transition in state 28 starts from its first frame.
      this.transitionFrame = 0;
      this.effectId = effect;
      this.effectReturn = returnState;
      this.setPendingState(28, true);
   }

   public final void release() {
   }

   // Draws the current menu screen and handles its keys.
   public final void drawFrame() {
      // States 31, 30 and 29 are the menu screens handled here; every other state goes to render.
      switch (this.state) {
         case 31:
            Graphics g = Game.graphics;
            fillBackground(g, 0);
            g.drawImage(Resources.mapSheet.getImage(0), 0, 0, 20);
            drawGoldCount(g);
            drawPanelFrame(g, 53, 85, 135, 120);
            g.drawImage(Resources.mapSheet.getImage(7), 120, 103, 17);
            // The two arrows move one pixel inward and outward together as roomScroll/2 alternates
            // between even and odd. This gives a small pulse.
            drawSideArrow(g, 80 + this.roomScroll / 2 % 2, 106 + this.roomIndex * 21, 17, 1);
            drawSideArrow(g, 160 - this.roomScroll / 2 % 2, 106 + this.roomIndex * 21, 17, 0);
            int roomCount = Resources.roomNames.length;
            // The description text is rebuilt only when the selection changes, not on every frame.
            // roomTextKey is set to -1 on entry to 31, which forces the first build.
            if (this.roomTextKey != this.roomIndex) {
               this.roomTextKey = this.roomIndex;
               this.textBox.setText(Resources.roomDescriptions[this.roomIndex]);
               this.textBox.setRange(240, Game.lineHeight * 10);
            }

            // Translucent strip three lines tall plus 10 pixels near the bottom, behind the room
            // description.
            fillTranslucentRect(0, 320 - Game.lineHeight * 5, 240, Game.lineHeight * 3 + 10, 16777215, 70);
            g.setClip(0, 320 - Game.lineHeight * 5 + 5, 240, Game.lineHeight * 3);
            // Here roomScroll works as a scroll offset. It moves the text up by 2 pixels per frame
            // inside the clipped strip.
            this.textBox.paint(0, 320 - Game.lineHeight * 5 + 5 - this.roomScroll + Game.lineHeight * 3, null, 0, 20);
            g.setClip(0, 0, 240, 320);
            this.roomScroll += 2;
            // The scroll wraps once the text plus the three-line clip has passed: 5 lines at 16
            // pixels wrap after 128.
            if (this.roomScroll > Game.lineHeight * (this.textBox.lineCount + 3)) {
               this.roomScroll = 0;
            }

            GameHost.setLeftLabel("确定");
            GameHost.setRightLabel("返回");
            if (!Dialogs.isActive()) {
               // Confirming the zero-gold prompt gives 5 gold, saves it, and clears this frame's key.
               if (Dialogs.isAccepted()) {
                  Dialogs.dismiss();
                  this.gold += 5;
                  this.saveIngot();
                  Game.resetInput();
               }

               switch(GameHost.mapKey(Game.keyCode)) {
                  case -7:
                     this.setPendingState(30, true);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The room's fee decides whether it can be entered; with no ingots at all the
                     // player is offered a 5-ingot grant instead of a plain refusal.
                     if (this.gold < StageCosts.costs[this.roomIndex]) {
                        if (this.gold == 0) {
                           Dialogs.showConfirm("元宝不足，是否领取救助金5元宝？", "是", "否");
                        } else {
                           Dialogs.showMessage("对不起，元宝不足", 16);
                        }

                        // Setting keyCode to Game.NONE ("no key") keeps the key that opened the
                        // dialog from being handled again.
                        Game.keyCode = Game.NONE;
                     } else {
                        // The map sheet is released before the game starts, and state 2 then runs
                        // startGame.
                        Resources.mapSheet.release();
                        this.setPendingState(2, true);
                     }
                     break;
                  // -4, -2, '6' and '8' select the next room; -3, -1, '4' and '2' select the
                  // previous one, each restarting the description scroll.
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     this.roomScroll = 0;
                     ++this.roomIndex;
                     // Selection wraps in both directions. For example, with 4 rooms, index 3
                     // plus one gives 0, and 0 minus one gives 3.
                     if (this.roomIndex > roomCount - 1) {
                        this.roomIndex = 0;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     this.roomScroll = 0;
                     --this.roomIndex;
                     if (this.roomIndex < 0) {
                        this.roomIndex = roomCount - 1;
                     }
               }
            }
            break;
         case 30:
            g = Game.graphics;
            fillBackground(g, 0);
            g.drawImage(Resources.mapSheet.getImage(0), 0, 0, 20);
            drawGoldCount(g);
            drawPanelFrame(g, 55, 220, 130, 46);
            // Label strip of the hub: row hubChoice of map image 8, each row 19 pixels tall.
            Game.drawRegion(Resources.mapSheet.getImage(8), 75, 233, 0, this.hubChoice * 19, 90, 19);
            int x = 0;
            int y = 0;
            int frameIndex = 0;
            // hubChoice picks one of four highlighted areas. Any value outside 0 to 3 leaves
            // frameIndex at 0 and the position at 0,0.
            switch (this.hubChoice) {
               case 0:
                  x = 85;
                  y = 18;
                  frameIndex = 3;
                  break;
               case 1:
                  x = 16;
                  y = 91;
                  frameIndex = 4;
                  break;
               case 2:
                  x = 91;
                  y = 146;
                  frameIndex = 6;
                  break;
               case 3:
                  x = 165;
                  y = 101;
                  frameIndex = 5;
            }

            // hubBlink cycles through 0 to 5, so the highlight shows for 3 frames out of every 6
            // and blinks.
            if (this.hubBlink < 3) {
               g.drawImage(Resources.mapSheet.getImage(frameIndex), x, y, 20);
            }

            ++this.hubBlink;
            this.hubBlink %= 6;
            GameHost.setLeftLabel("确定");
            GameHost.setRightLabel("返回");
            // Each direction picks a fixed area rather than stepping: -1 or '2' area 0, -3 or '4'
            // area 1, -2 or '8' area 2, -4 or '6' area 3.
            switch(GameHost.mapKey(Game.keyCode)) {
               case -7:
                  // GameHost.setState changes the host's screen, not this board's state.
                  GameHost.setState(20);
                  break;
               case -6:
               case -5:
               case 53:
                  // Entering a screen from the hub: rooms (31), upgrade (33) with lastScene 30,
                  // shop (32) with backState 30 and a forced description rebuild, or the character
                  // picker (29).
                  switch (this.hubChoice) {
                     case 0:
                        this.setPendingState(31, true);
                        return;
                     case 1:
                        this.lastScene = 30;
                        this.setPendingState(33, true);
                        return;
                     case 2:
                        this.backState = 30;
                        this.setPendingState(32, true);
                        this.lastItemIndex = -1;
                        return;
                     case 3:
                        this.setPendingState(29, true);
                  }

                  return;
               case -4:
               case 54:
                  this.hubChoice = 3;
                  break;
               case -3:
               case 52:
                  this.hubChoice = 1;
                  break;
               case -2:
               case 56:
                  this.hubChoice = 2;
                  break;
               case -1:
               case 50:
                  this.hubChoice = 0;
            }

            return;
         case 29:
            g = Game.graphics;
            fillBackground(g, 0);
            // The host background, then the picker's bottom image anchored BOTTOM|LEFT.
            GameHost.drawBackground(g, false);
            g.drawImage(Resources.bgSheet.getImage(4), 0, 320, 36);
            drawGoldCount(g);
            g.drawImage(Resources.chooseSheet.getImage(12), 120, 180, 33);
            g.setColor(16777215);
            g.setClip(20, 0, 200, 320);

            for(int i = 0; i < 5; ++i) {
               // Five cards from the ring of 8 characters are shown centred on ringIndex+2. For
               // example, ringIndex 7 shows indices 7, 0, 1, 2 and 3. The selected card is the
               // centre one (i == 2), and slideOffset shifts the row during a slide.
               this.characters[(this.ringIndex + i) % 8].draw(g, 120 + (i - 2) * 75 + this.slideOffset, 290 + (i == 2 ? this.bobPhase : 0), 33, i != 2);
               // A lock image marks the centre card when that character is not owned.
               if (i == 2 && !this.characters[(this.ringIndex + i) % 8].isOwned()) {
                  g.drawImage(Resources.chooseSheet.getImage(2), 120, 319, 33);
               }
            }

            ++this.bobPhase;
            this.bobPhase %= 3;
            g.setClip(0, 0, 240, 320);
            // Each side arrow moves 4 pixels toward the screen edge while a slide heads that way.
            g.drawImage(Resources.chooseSheet.getImage(0), 240 - (this.slidingRight ? 1 : 5), 270, 24);
            Game.drawImageMirror(Resources.chooseSheet.getImage(0), this.slidingLeft ? 1 : 5, 270, 20);

            for(int i = 0; i < 4; ++i) {
               // Seat 0 at the bottom centre, seat 2 at the top centre, seat 1 at the right edge
               // and seat 3 at the left, each with its own direction byte.
               this.seats[i].draw(g, i != 0 && i != 2 ? (i == 1 ? 239 : 1) : 120, 4 + (i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150)), i != 0 && i != 2 ? (i == 1 ? 40 : 36) : 33, (byte)(i == 0 ? 3 : (i == 1 ? 2 : (i == 2 ? 1 : 0))));
               // Seat marker: the right half of chooseSheet image 1 for the seat under seatCursor,
               // the left half for the rest; image 13 below adds a 16-pixel label row per seat,
               // row i << 4.
               GameHost.drawSprite(Resources.chooseSheet.getImage(1), i != 0 && i != 2 ? (i == 3 ? 33 : 207) : 120, i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150), i == this.seatCursor ? Resources.chooseSheet.image.getWidth() / 2 : 0, 0, Resources.chooseSheet.image.getWidth() / 2, 24, 17);
               GameHost.drawSprite(Resources.chooseSheet.getImage(13), i != 0 && i != 2 ? (i == 3 ? 33 : 207) : 120, 4 + (i == 0 ? 200 : (i != 1 && i != 3 ? 80 : 150)), 0, i << 4, 45, 16, 17);
            }

            // A slide takes five frames of 15 pixels; at -75 the ring has moved one place and
            // ringIndex advances, wrapping 7 to 0.
            if (this.slidingLeft) {
               this.slideOffset -= 15;
               if (this.slideOffset <= -75) {
                  this.slideOffset = 0;
                  this.slidingLeft = false;
                  ++this.ringIndex;
                  if (this.ringIndex > 7) {
                     this.ringIndex = 0;
                  }
               }
            }

            if (this.slidingRight) {
               this.slideOffset += 15;
               if (this.slideOffset >= 75) {
                  this.slideOffset = 0;
                  this.slidingRight = false;
                  --this.ringIndex;
                  if (this.ringIndex < 0) {
                     this.ringIndex = 7;
                  }
               }
            }

            GameHost.setLeftLabel(this.host.mode == 1 ? "确定" : "开局");
            GameHost.setRightLabel("返回");
            if (!this.slidingLeft && !this.slidingRight && !Dialogs.isActive()) {
               // Accepting the unlock prompt shown below in mode 1 opens the upgrade screen on the
               // character row, with charCursor already set to that character.
               if (Dialogs.isAccepted()) {
                  Dialogs.dismiss();
                  this.setPendingState(33, true);
                  this.lastScene = 29;
                  this.focus = 0;
               }

               switch(GameHost.mapKey(Game.keyCode)) {
                  case -7:
                     // Back in mode 1 restores the seats saved on entry and returns to the hub
                     // without saving; other modes go to the host's state 20.
                     if (this.host.mode == 1) {
                        this.setPendingState(30, true);
                        for(int i = 0; i < this.seats.length; ++i) {
                           this.seats[i] = this.characters[this.savedRoles[i]];
                        }
                     } else {
                        GameHost.setState(20);
                     }
                     break;
                  case -6:
                     // -6 in mode 1 keeps the seating, saves it to block 1329 and returns to the
                     // hub; other modes go on to the pre-round screen (4).
                     if (this.host.mode == 1) {
                        this.setPendingState(30, true);
                        this.saveSeats();
                        Game.resetInput();
                     } else {
                        this.setPendingState(4, true);
                     }
                     break;
                  case -5:
                  case 53:
                     boolean unlocked = this.characters[(this.ringIndex + 2) % 8].isOwned();
                     // A character that is not unlocked may still fill seats 1 to 3. Only the
                     // player's own seat (seatCursor 0) needs an unlocked character.
                     if (this.seatCursor != 0 || unlocked) {
                        byte look = this.characters[(this.ringIndex + 2) % 8].getRole();

                        // Before placing the pick, any seat already holding the same look takes
                        // the current seat's character instead, so looks stay unique. Seat 0 can
                        // only give it up if what it receives is unlocked.
                        for(int i = 0; i < this.seats.length; ++i) {
                           if (this.seats[i].getRole() == look) {
                              if (i != 0 || this.seats[this.seatCursor].isOwned()) {
                                 this.seats[i] = this.seats[this.seatCursor];
                                 break;
                              }

                              Dialogs.showMessage("本家已选择此角色。", 20);
                              return;
                           }
                        }

                        this.seats[this.seatCursor] = this.characters[(this.ringIndex + 2) % 8];
                        // After placing, the cursor moves to the next seat; past seat 3 it wraps
                        // to 0 and this frame's input ends.
                        ++this.seatCursor;
                        if (this.seatCursor > this.seats.length - 1) {
                           this.seatCursor = 0;
                           return;
                        }
                        break;
                     }

                     if (this.host.mode == 0) {
                        Dialogs.showMessage("该角色尚未开启，不能作为本家使用，请到开心农场模式下开启。", 20);
                     } else {
                        Dialogs.showConfirm("该角色尚未开启，不能作为本家使用，是否到升级中心进行角色开启？", "是", "否");
                        // Kept so that the upgrade screen opens on this character if the prompt is
                        // accepted.
                        this.charCursor = (this.ringIndex + 2) % 8;
                     }
                     break;
                  case -4:
                  case 54:
                     this.slidingRight = true;
                     // ringCounter wraps within 0 to 7 alongside the ring index.
                     this.ringCounter = this.ringCounter == 7 ? 0 : this.ringCounter + 1;
                     break;
                  case -3:
                  case 52:
                     this.slidingLeft = true;
                     this.ringCounter = this.ringCounter == 0 ? 7 : this.ringCounter - 1;
                     break;
                  case -2:
                  case 56:
                     ++this.seatCursor;
                     if (this.seatCursor > this.seats.length - 1) {
                        this.seatCursor = 0;
                     }
                     break;
                  case -1:
                  case 50:
                     --this.seatCursor;
                     if (this.seatCursor < 0) {
                        this.seatCursor = this.seats.length - 1;
                     }
               }
            }
            break;
         default:
            this.render();
      }

   }

   // Applies a pending state: cleans up after the state left, then sets up the new one.
   public final void applyPendingState() {
      // Nothing is queued while pendingState is -1.
      if (this.pendingState >= 0) {
         // prevState records the state being left before it is overwritten.
         this.prevState = this.state;
         this.state = this.pendingState;
         this.pendingState = -1;
         // A change queued with runSetup false skips both switches below and only re-arms
         // runSetup; returning to state 9 this way keeps its setup, which calls board.takeKitty,
         // from running a second time.
         if (!this.runSetup) {
            this.runSetup = true;
         } else {
            // Teardown for the state being left.
            switch (this.prevState) {
               case 28:
                  // The shake offsets are used only by the transition and are cleared when it ends.
                  this.bgShakeX = this.bgShakeY = this.seatShakeX = this.seatShakeY = 0;
                  break;
               case 29:
                  // Leaving the picker releases its own sheets together with the background sheet.
                  Resources.chooseSheet.release();
                  Resources.headSheet.release();
                  Resources.bgSheet.release();
                  break;
               case 32:
                  Resources.propSheet.release();
                  break;
               case 41:
                  if (this.chests != null) {
                     for(int i = 0; i < this.chests.length; ++i) {
                        this.chests[i] = null;
                     }

                     this.chests = null;
                  }
                  break;
            }

            switch (this.state) {
               // Setup for the state being entered; states without a case leave through default.
               case 2:
                  GameHost.silence();
                  this.startGame();
                  break;
               // State 3 only resets timers and faces and queues the pre-round screen (4) at once.
               case 3:
                  this.setPendingState(4, true);
                  GameHost.silence();
                  // Any value other than 257 sets the seat's expression timer to 0, starting an
                  // expression.
                  this.setExpression(1, 1026);
                  this.setExpression(2, 1026);
                  this.setExpression(3, 1026);
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  break;
               case 4:
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  GameHost.playMusic(roomTrack(this.roomIndex));

                  for(int i = 0; i < this.seats.length; ++i) {
                     this.seats[i].setMood((byte)0);
                  }

                  // Tip 4 is shown once in mode 1 and recorded in block 1457.
                  if (this.host.mode == 1 && !tipsShown[4]) {
                     Dialogs.showMessage("使用道具可以获得各色心想事成的好牌。", -1);
                     tipsShown[4] = true;
                     Game.save(1, 1457, 4);
                  }
                  break;
               case 5:
                  this.setExpression(1, 257);
                  this.setExpression(2, 257);
                  this.setExpression(3, 257);
                  // -1 lets the bid panel pick the first available slot on its first frame.
                  this.cursor = -1;
                  break;
               case 6:
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  this.animCount = 0;

                  for(int i = 1; i < 4; ++i) {
                     this.hideBubble(i);
                  }
                  break;
               case 7:
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  // currentPlayer is set one seat before the first bidder because advanceSeat
                  // steps it forward: with no declarer and dealer 2 it starts at 1 and bidding
                  // opens at seat 2; with no dealer it starts at -1, which advances to 0; with a
                  // declarer bidding opens at the seat after it.
                  if (this.board.declarer == -1) {
                     this.currentPlayer = this.board.dealer - 1;
                     if (this.board.dealer == -1) {
                        this.currentPlayer = -1;
                     }
                  } else {
                     this.currentPlayer = this.board.declarer;
                  }

                  this.advanceSeat();
                  break;
               case 8:
                  // Starts at bottomCount + 1; state 8 draws that many cards and counts down one
                  // per frame, moving to 9 when it reaches 0.
                  this.animCount = this.board.bottomCount + 1;

                  for(int i = 1; i < 4; ++i) {
                     this.hideBubble(i);
                  }
                  break;
               case 9:
                  // With no dealer yet the declarer becomes dealer, then the bottom cards are
                  // taken.
                  if (this.board.dealer == -1) {
                     this.board.dealer = this.board.declarer;
                  }

                  this.board.takeKitty();
                  // When seat 0 is the dealer, no further state is queued. Control stays
                  // in state 9 until the player has chosen the bottom cards.
                  if (this.board.dealer == 0) {
                     return;
                  }

                  this.setPendingState(10, true);
                  break;
               case 10:
                  // Rule set 0 ends the kitty exchange every hand; rule set 1 only when seat 0 is the dealer.
                  if (Board.ruleSet == 0) {
                     this.board.endExchange();
                  }

                  if (Board.ruleSet == 1 && this.board.dealer == 0) {
                     this.board.endExchange();
                  }

                  // The player's hand is sorted and the trick cleared before play starts.
                  this.board.sortHand();
                  this.board.clearTrick(0);

                  for(int i = 1; i < 4; ++i) {
                     this.hideBubble(i);
                  }

                  // The skill prompt (36) comes first only when skill hints are on and the mode is
                  // not 0.
                  if (GameHost.skillHints && this.host.mode != 0) {
                     this.setPendingState(36, true);
                  } else {
                     this.setPendingState(11, true);
                  }

                  this.cursor = 0;
                  this.firstVisible = 0;
                  this.trickIndex = 0;
                  this.playStep = 0;
                  // The dealer leads the first trick, and every seat's bid is reset to
                  // board.defaultBid.
                  this.currentPlayer = this.board.dealer;

                  for(int i = 0; i < 4; ++i) {
                     this.board.seatBids[i] = this.board.defaultBid;
                  }
                  break;
               case 11:
                  break;
               case 12:
                  // trickPoints is the trick scored for currentPlayer, which nextTurn has already
                  // set to the trick's winner.
                  this.trickPoints = this.board.scoreFor(this.currentPlayer, false);
                  // Seats of the same parity are partners, so no score is shown against a partner.
                  // For example, seats 1 and 3 both give parity 1.
                  if (this.currentPlayer % 2 == this.board.dealer % 2) {
                     this.trickPoints = 0;
                  }

                  this.animTimer = 0;
                  break;
               case 13:
                  // Entering the result phase turns the scrolling hint off and calls
                  // board.showColumn(4); drawResult later draws column 4 from the shown masks.
                  hintEnabled = false;
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  this.board.showColumn(4);
                  break;
               case 16:
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  // State 16 only resets timers and queues the result phase (13).
                  this.setPendingState(13, true);
                  break;
               case 18:
                  this.actionTimer = 0;
                  this.stepTimer = 0;

                  for(int i = 1; i < 4; ++i) {
                     this.hideBubble(i);
                  }
                  break;
               case 20:
                  this.actionTimer = 0;
                  this.stepTimer = 0;
                  // Reached when bidding ends with no declarer: a missing dealer becomes seat 0, a
                  // random trump suit is picked, the dealer becomes declarer and the choice is
                  // announced.
                  if (this.board.dealer == -1) {
                     this.board.dealer = 0;
                  }

                  this.board.trumpSuit = Game.random(0, 3);
                  this.board.declarer = this.board.dealer;
                  String suit = "";
                  switch (this.board.trumpSuit) {
                     case -1:
                     case 4:
                        suit = "无主！";
                        break;
                     case 0:
                        suit = "方片！";
                        break;
                     case 1:
                        suit = "梅花！";
                        break;
                     case 2:
                        suit = "红桃！";
                        break;
                     case 3:
                        suit = "黑桃！";
                        break;
                  }
                  Dialogs.showMessage("随机亮主为" + suit, -1);
                  break;
               case 26:
                  break;
               case 27:
                  // The options screen (27) only records the room's track in GameHost.musicTrack.
                  GameHost.musicTrack = roomTrack(this.roomIndex);
                  break;
               case 28:
                  break;
               case 29:
                  GameHost.playMusic("choosemap");
                  // Snapshot of the seat roles for the picker's back key.
                  this.savedRoles = new byte[4];

                  for(int i = 0; i < this.savedRoles.length; ++i) {
                     this.savedRoles[i] = this.seats[i].getRole();
                  }
                  break;
               case 30:
                  GameHost.playMusic("choosemap");
                  break;
               case 31:
                  this.roomTextKey = -1;
                  this.roomScroll = 0;
                  this.roomIndex = 0;
                  break;
               case 32:
                  break;
               case 33:
                  this.upgradeTextKey = -1;
                  break;
               case 36:
                  Dialogs.showConfirm("不同的角色有不同的技能，是否使用当前角色的技能？", "是", "否");
                  this.confirmState = 100;
                  break;
               case 37:
                  this.skillTextKey = -1;
                  break;
               case 38:
                  this.buttonIndex = 0;
                  break;
               case 39:
                  this.quantity = 1;
                  break;
               case 40:
                  GameHost.setPopFrames(0, 6);
                  this.anim = 0;
                  if (this.won) {
                     GameHost.playSound("win");
                     // On a win seats 1 and 3 take mood 4 and seat 2, the partner, mood 5; a loss
                     // swaps those moods.
                     this.seats[1].setMood((byte)4, true);
                     this.seats[3].setMood((byte)4, true);
                     this.seats[2].setMood((byte)5, true);
                  } else {
                     GameHost.playSound("lose");
                     this.seats[1].setMood((byte)5, true);
                     this.seats[3].setMood((byte)5, true);
                     this.seats[2].setMood((byte)4, true);
                  }
                  break;
               case 41:
                  // Each chest is built from the room index.
                  this.chests = new Card[3];

                  for(int i = 0; i < this.chests.length; ++i) {
                     this.chests[i] = new Card((byte)this.roomIndex);
                  }

                  if (this.host.mode == 1 && !tipsShown[5]) {
                     Dialogs.showMessage("恭喜闯入砸宝箱环节，五百万元宝大奖等你拿哦~\\你有一次砸取机会，快来试试手气吧！", -1);
                     tipsShown[5] = true;
                     Game.save(1, 1457, 5);
                  }
                  break;
               case 42:
                  this.prizeFrame = 0;
                  this.prizeStep = 0;
                  // The prize sequence starts with GameHost.setSlide before its image slides in.
                  GameHost.setSlide(120, -75, 160, 2, 12);
                  break;
               case 50:
                  // The help screen opens at its first page and record.
                  this.host.mainMenu.helpPage = 0;
                  this.host.mainMenu.recno = 0;
                  break;
               default:
                  return;
            }

         }
      }
   }

	/**
	 * Draws and drives the table states and the shop, upgrade, item, skill, result and help
	 * screens. Each case reads Game.keyCode itself, and cases that change state only queue the
	 * change.
	 */
	private void render() {
		switch (this.state) {
			case 3:
				drawPreRound(Game.graphics);
				break;
			case 4:
				drawPreRound(Game.graphics);
				break;
			case 5:
				// Dealing: cards go out one at a time while computer seats may bid, with the
				// player's bid panel active.
				drawDealing(Game.graphics);
				paintBubbles(Game.graphics);
				drawDeclaration(Game.graphics);
				break;
			case 6:
				drawBackground(Game.graphics);
				// State 6 lays out the bottom cards one more per frame.
				drawBottomCards(Game.graphics, this.animCount, false);
				drawHand(Game.graphics);
				this.animCount++;
				// The deal animation shows one more bottom card per frame and moves to bidding (state
				// 7) once all bottomCount cards are shown.
				if (this.animCount > this.board.bottomCount) {
					setPendingState(7, true);
				}
				break;
			case 7: {
				Graphics g = Game.graphics;
				drawBackground(g);
				drawBottomCards(g, this.board.bottomCount, false);
				drawHand(g);
				drawHintScroll(g);
				// On the player's bid turn the bid panel takes keys and an image in the
				// bottom-right corner marks the turn.
				if (this.currentPlayer == 0) {
					updateIdleChat();
					drawBidPanel(g);
					g.drawImage(Resources.uiSheet.getImage(28), 239, 319, 40);
				} else {
					// A computer seat bids on the first frame of its turn and hands the turn on
					// after 10 frames.
					this.stepTimer++;
					if (this.stepTimer == 1) {
						// The declarer before the bid is kept so onBid can tell a repeated bid
						// from an overbid.
						int seat = this.board.declarer;
						// computerBid makes the seat's declaration, if any; onBid reacts only then,
						// and the turn passes after the delay either way.
						if (this.board.computerBid(this.currentPlayer)) {
							onBid(seat, this.currentPlayer);
						}
					}
					if (this.stepTimer >= 10) {
						this.stepTimer = 0;
						advanceSeat();
					}
				}
				paintBubbles(Game.graphics);
				drawDeclaration(Game.graphics);
				break;
			}
			case 8:
				drawBackground(Game.graphics);
				drawBottomCards(Game.graphics, this.animCount, false);
				drawHand(Game.graphics);
				// State 8 removes one bottom card per frame.
				this.animCount--;
				if (this.animCount <= 0) {
					setPendingState(9, true);
					// The cursor and scroll are reset here because the selection screen indexes
					// hands[0] with cursor on its first frame.
					this.cursor = 0;
					this.firstVisible = 0;
				}
				break;
			case 9: {
				updateIdleChat();
				drawBackground(Game.graphics);
				drawHand(Game.graphics);
				drawHandCursor(Game.graphics);
				paintBubbles(Game.graphics);
				// Only when the player is dealer: a panel asks for the bottom cards and counts the
				// selected ones, which are stored as negative values.
				if (this.board.dealer == 0) {
					int height = (Game.lineHeight << 1) + 30;
					int top = 235 - height;
					drawPanelFrame(Game.graphics, 40, top, 160, height);
					Game.graphics.setColor(0);
					Game.graphics.drawString("请选择8张底牌", 120, top + 15, 17);
					int selected = 0;
					for (int i = 0; i < this.board.hands[0].length; i++) {
						if (this.board.hands[0][i] < 0) {
							selected++;
						}
					}
					Game.graphics.drawString("已选择" + selected + "张", 120, top + 15 + Game.lineHeight, 17);
				}
				drawBottomBar();
				// Declaration cards are drawn only while the card under the cursor is not
				// selected.
				if (this.board.hands[0][this.cursor] >= 0) {
					drawDeclaration(Game.graphics);
				}
				break;
			}
			case 11:
				drawBackground(Game.graphics);
				drawHandIfHeld(Game.graphics);
				drawHand(Game.graphics);
				drawHandCursor(Game.graphics);
				// Columns are drawn from board.shownCards; while '*' is held they are drawn once
				// below, with the swapped table instead.
				if (!handsRevealed) {
					drawColumns(Game.graphics);
				}
				paintBubbles(Game.graphics);
				if (this.currentPlayer == 0) {
					drawBottomBar();
					// holding * swaps in every player's cards
					if (Game.heldKey == 42) {
						if (!handsRevealed) {
							// The real shown-cards table is parked in parkedShown on the first frame
							// only, so repeated frames with the key held do not overwrite it with
							// handMasks.
							parkedShown = board.shownCards;
							board.shownCards = handMasks;
							handsRevealed = true;
						}
						drawColumns(Game.graphics);
					}
					// Once the key is up the parked table is restored, also when it was released
					// out of turn; handsRevealed is static, so it must be cleared here or the swap would
					// persist into later boards.
					if (Game.heldKey != 42 && handsRevealed) {
						handsRevealed = false;
						board.shownCards = parkedShown;
					}
					if (board.hands[0][cursor] >= 0) {
						drawDeclaration(Game.graphics);
					}
				}
				break;
			case 12:
				drawTrickEnd(Game.graphics);
				drawHandIfHeld(Game.graphics);
				paintBubbles(Game.graphics);
				break;
			case 13:
				drawBackground(Game.graphics);
				drawResult(Game.graphics);
				break;
			case 16:
				drawBackground(Game.graphics);
				break;
			case 18:
				drawBackground(Game.graphics);
				drawMenu(Game.graphics);
				GameHost.drawSoftKeys(Game.graphics, 15);
				break;
			case 20:
				// After the random-trump announcement any key moves on to the bottom-card exchange
				// (8).
				if (Game.keyCode != Game.NONE) {
					setPendingState(8, true);
				}
				break;
			case 24: {
				drawBackground(Game.graphics);
				Graphics g = Game.graphics;
				// Any of these keys closes this view of the bottom pile, back to selection or to
				// play.
				switch (GameHost.mapKey(Game.keyCode)) {
					case -7:
					case -6:
					case -5:
					case 53:
						// menuFromBottom 1 goes back to bottom-card selection without running its setup
						// again; any other value returns to the play screen.
						if (this.menuFromBottom == 1) {
							setPendingState(9, false);
							break;
						}
						setPendingState(11, true);
						break;
				}
				// players above 3 mean the stock pile, laid out in rows of 13
				int player = 4;
				int count = player > 3 ? this.board.bottomCount : this.board.columnCounts[player];
				if (count > 0) {
					int card = this.board.sequenceStart;
					// Rows of 13: 8 cards make 1 row at y 126, while 20 make 2 rows starting at y
					// 116.
					int rows = count / 13 + (count % 13 == 0 ? 0 : 1);
					int rowY = 126 - 10 * (rows - 1);
					for (int row = rows - 1; row >= 0; row--) {
						// drawSequence returns the next card index, which is chained into the
						// following row so rows continue through the pile.
						card = drawSequence(g, player, card, row == rows - 1 ? count - row * 13 : 13, 120, rowY, 15, true,
								false, false, 0);
						rowY += 20;
					}
				}
				break;
			}
			case 27:
				drawBackground(Game.graphics);
				this.host.mainMenu.drawOptions(Game.graphics, false);
				switch (Game.keyCode) {
					case -7:
						this.host.saveSettings();
						setPendingState(18, true);
						break;
				}
				break;
			case 28: {
				Graphics g = Game.graphics;
				System.out.println("effectID===========================================" + this.effectId);
				// Animations played by state 28; each ends by queuing effectReturn.
				switch (this.effectId) {
					case 0: {
						drawBackground(g);
						int spread = 0;
						int frame = -1;
						// Each transitionFrame step is one frame: the two halves start 70 pixels apart,
						// close in and overshoot slightly, while frames 3 to 5 show an overlay
						// tile.
						switch (this.transitionFrame) {
							case 0:
								spread = 70;
								frame = -1;
								break;
							case 1:
								spread = 10;
								frame = -1;
								break;
							case 2:
								spread = 0;
								frame = -1;
								break;
							case 3:
								spread = -5;
								frame = 0;
								break;
							case 4:
								spread = 0;
								frame = 1;
								break;
							case 5:
								spread = 5;
								frame = 2;
								break;
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								spread = 5;
								frame = -1;
								break;
						}
						// Two 49 by 48 halves of effect image 21 drawn spread apart, the left
						// anchored TOP|RIGHT (24) and the right TOP|LEFT (20).
						Resources.effSheet.getImage(21);
						GameHost.drawSprite(Resources.effSheet.image, 120 - spread, 194, 0, 0, 49, 48, 24);
						GameHost.drawSprite(Resources.effSheet.image, spread + 120, 194, 49, 0, 49, 48, 20);
						if (frame > -1) {
							// Overlay frames are effect images 5 to 7, centred under the halves.
							Resources.effSheet.getImage(frame + 5);
							g.drawImage(Resources.effSheet.image, 120, 219, 3);
						}
						this.transitionFrame++;
						// The effect runs eleven frames, transitionFrame 0 to 10, before returning to
						// effectReturn.
						if (this.transitionFrame > 10) {
							setPendingState(this.effectReturn, true);
						}
						break;
					}
					// Effect 1 flashes white on frames 0 and 2, shows effect images 24 to 26 on
					// frames 4 to 6, then alternates 27 and 26 through frame 10.
					case 1:
						drawBackground(g);
						drawHand(g);
						drawColumns(g);
						switch (this.transitionFrame) {
							case 0:
							case 2:
								g.setColor(16777215);
								g.fillRect(0, 0, 240, 320);
								break;
							case 4:
							case 5:
							case 6:
								Resources.effSheet.getImage(24 + (this.transitionFrame - 4));
								g.drawImage(Resources.effSheet.image, 120, 160, 3);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
								Resources.effSheet.getImage(26 + this.transitionFrame % 2);
								g.drawImage(Resources.effSheet.image, 120, 160, 3);
								break;
						}
						this.transitionFrame++;
						if (this.transitionFrame > 10) {
							setPendingState(this.effectReturn, true);
							// These effects were started by a play, so the turn passes only now
							// that the animation ends.
							nextTurn();
						}
						break;
					case 2:
						drawBackground(g);
						drawHand(g);
						drawColumns(g);
						// The shake offsets toggle every other frame to make the screen shake;
						// they are cleared on odd frames so the board settles back.
						if (this.transitionFrame % 2 == 0) {
							// Even frames offset the background by effectId << 1, which is 4 in
							// this branch; odd frames clear every offset.
							this.bgShakeX = this.effectId << 1;
							this.bgShakeY = this.effectId << 1;
							if (this.effectId == 3) {
								this.seatShakeX = 2;
								this.seatShakeY = 2;
							}
							if (this.effectId == 4) {
								this.seatShakeX = 6;
								this.seatShakeY = 6;
							}
						} else {
							this.bgShakeX = 0;
							this.bgShakeY = 0;
							this.seatShakeX = 0;
							this.seatShakeY = 0;
						}
						this.transitionFrame++;
						if (this.transitionFrame > 10) {
							setPendingState(this.effectReturn, true);
							nextTurn();
						}
						break;
					case 3:
					case 4: {
						drawBackground(g);
						drawHand(g);
						drawColumns(g);
						// The sprite slides in from the right in about 65-pixel steps, 317, 252,
						// 186, reaching the centre at 120 from transitionFrame 3 on.
						int offsetX = 317;
						if (this.transitionFrame == 1) {
							offsetX = 252;
						}
						if (this.transitionFrame == 2) {
							offsetX = 186;
						}
						if (this.transitionFrame >= 3) {
							offsetX = 120;
						}
						g.drawImage(Resources.effSheet.getImage(7), offsetX + this.bgShakeX, 160, 3);
						if (this.transitionFrame == 4) {
							// Frame 4 whites out the whole screen over the sprite.
							fillBackground(g, 16777215);
						}
						if (this.transitionFrame >= 5) {
							g.drawImage(Resources.effSheet.getImage(17), 120, 160, 3);
						}
						if (this.transitionFrame >= 6) {
							// From frame 6 the background and seats move between -3 on even frames
							// and 0 on odd frames.
							this.bgShakeX = 3;
							this.seatShakeX = 3;
							if (this.transitionFrame % 2 == 0) {
								this.bgShakeX = -this.bgShakeX;
								this.seatShakeX = -this.seatShakeX;
							} else {
								this.bgShakeX = 0;
								this.bgShakeY = 0;
								this.seatShakeX = 0;
								this.seatShakeY = 0;
							}
						}
						this.transitionFrame++;
						// This effect lasts fourteen frames, transitionFrame 0 to 13, longer than the
						// other effects.
						if (this.transitionFrame > 13) {
							setPendingState(this.effectReturn, true);
							nextTurn();
						}
						break;
					}
				}
				break;
			}
			case 32: {
				Graphics g = Game.graphics;
				drawShop(g);
				// Page arrows appear only where a neighbouring page exists.
				if (this.page > 0) {
					Game.drawRegion(Resources.uiSheet.getImage(4), 4, 150, 0, 0, 28, 20);
				}
				if (this.page < 2) {
					Game.drawRegion(Resources.uiSheet.getImage(4), 210, 150, 28, 0, 28, 20);
				}
				GameHost.setLeftLabel("确定");
				GameHost.setRightLabel("返回");
				switch (GameHost.mapKey(Game.keyCode)) {
					case -7:
						// Leaving to the pre-round screen releases the map sheet first; every exit
						// saves items and gold and clears this frame's input.
						if (this.backState == 4) {
							Resources.mapSheet.release();
						}
						setPendingState(this.backState, true);
						saveItems();
						Game.resetInput();
						break;
					case -6:
					case -5:
					case 53:
						// Selecting from the hub opens the buy screen (39); from the pre-round
						// screen it opens use or buy (38).
						if (this.backState == 30) {
							setPendingState(39, true);
							break;
						}
						setPendingState(38, true);
						break;
					case -4:
					case 54:
						this.descScroll = 0;
						this.itemCursor++;
						// Slot 5 wraps to 0 and slot 0 to 5, staying on the current page.
						if (this.itemCursor > 5) {
							this.itemCursor = 0;
						}
						break;
					case -3:
					case 52:
						this.descScroll = 0;
						this.itemCursor--;
						if (this.itemCursor < 0) {
							this.itemCursor = 5;
						}
						break;
					case -2:
					case -1:
					case 50:
					case 56:
						this.descScroll = 0;
						// Vertical keys switch rows in the same column: slot 1 becomes 4 and 4
						// becomes 1.
						this.itemCursor = (3 + this.itemCursor) % 6;
						break;
					// '#' turns to the next page and '*' to the previous, kept within 0 to 2; the
					// scroll restarts only when the page changed.
					case 35:
						this.page++;
						if (this.page > 2) {
							this.page = 2;
							break;
						}
						this.descScroll = 0;
						break;
					case 42:
						this.page--;
						if (this.page < 0) {
							this.page = 0;
							break;
						}
						this.descScroll = 0;
						break;
				}
				break;
			}
			case 33: {
				Graphics g = Game.graphics;
				fillBackground(g, 0);
				g.drawImage(Resources.mapSheet.getImage(2), 0, 0, 20);
				drawGoldCount(g);
				drawPanelFrame(g, 20, 30, 200, 260);
				// Moving arrows mark the focused row; row 0 is at y 65 and row 1 at y 95 plus half
				// a line.
				drawSideArrow(g, 50 - this.bounce, this.focus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 0);
				drawSideArrow(g, 190 + this.bounce, this.focus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 1);
				int otherFocus = 1 - this.focus;
				// The row without focus gets the still arrows.
				drawIdleArrow(g, 50, otherFocus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 0);
				drawIdleArrow(g, 190, otherFocus == 0 ? 65 : 30 + (65 + Game.lineHeight / 2), 3, 1);
				this.bounce++;
				this.bounce %= 2;
				this.characters[this.charCursor].draw(g, 120, 45, 17, !this.characters[this.charCursor].isOwned());
				boolean unlocked = this.characters[this.charCursor].isOwned();
				// learned tells whether the shown skill is enabled for the shown character.
				boolean learned = this.characters[this.charCursor].getSkills()[this.upgradeSkill].isEnabled();
				g.setColor(learned ? 275764 : 9669758);
				g.drawString(this.characters[this.charCursor].getSkills()[this.upgradeSkill].getName(), 120, 95, 17);
				// With a line height of 16, textY is 121.
				int textY = 30 + Game.lineHeight + 75;
				g.setColor(275764);
				// The character row shows its unlock state or price; the skill row shows its cost
				// in ingots and capsules and a scrolling description.
				if (this.focus == 0) {
					if (unlocked) {
						g.drawString("已开启", 120, textY, 17);
					} else {
						g.drawString("角色开启：" + this.characters[this.charCursor].getPrice(), 120, textY, 17);
					}
				} else {
					// The description is laid out again only when the character or skill changes,
					// using charCursor + upgradeSkill as the key.
					if (this.upgradeTextKey != this.charCursor + this.upgradeSkill) {
						this.upgradeTextKey = this.charCursor + this.upgradeSkill;
						this.textBox.setText("说明：" + this.characters[this.charCursor].getSkills()[this.upgradeSkill].getDescription());
						this.textBox.setRange(170, Game.lineHeight * 10);
					}
					if (learned) {
						g.drawString("已开启", 33, textY, 20);
					} else {
						g.drawString("技能开启：" + this.characters[this.charCursor].getSkills()[this.upgradeSkill].getUnlockGold(), 33, textY, 20);
						g.drawString("消耗胶囊：" + this.characters[this.charCursor].getSkills()[this.upgradeSkill].getCapsules(), 33, textY + Game.lineHeight, 20);
					}
					g.setClip(33, textY + (Game.lineHeight << 1), 174, Game.lineHeight * 3);
					// The text scrolls only when it has more than three lines, entering from three
					// lines below the top of the clip.
					this.textBox.paint(33, textY + (Game.lineHeight << 1) - (this.textBox.lineCount > 3 ? this.upgradeScroll - Game.lineHeight * 3 : 0), null, 0, 20);
					this.upgradeScroll += 2;
					if (this.upgradeScroll >= (3 + this.textBox.lineCount) * Game.lineHeight) {
						this.upgradeScroll = 0;
					}
					g.setClip(0, 0, 240, 320);
				}
				g.setColor(16711680);
				g.drawImage(Resources.uiSheet.getImage(24), 90, 274 - (Game.lineHeight - 13) / 2, 33);
				g.drawString("x", 120, 274, 33);
				// The capsule stock is item 18's count.
				g.drawString("" + this.items[18].getCount(), 140, 275, 33);
				GameHost.setLeftLabel("开启");
				GameHost.setRightLabel("返回");
				// focus is kept at 0 or 1.
				if (this.focus > 1) {
					this.focus = 1;
				}
				if (!Dialogs.isActive()) {
					if (Dialogs.isAccepted()) {
						Dialogs.dismiss();
						// Unlock answers: a character needs only ingots; a skill needs both the
						// ingots and item 18's count in capsules, and the refusal names ingots
						// first when both fall short.
						if (this.focus == 0) {
							if (this.gold < this.characters[this.charCursor].getPrice()) {
								Dialogs.showMessage("元宝不足。", 15);
							} else {
								Dialogs.showMessage("开启成功。", 15);
								this.gold -= this.characters[this.charCursor].getPrice();
								this.characters[this.charCursor].setOwned(true);
							}
						} else if (this.gold >= this.characters[this.charCursor].getSkills()[this.upgradeSkill].getUnlockGold() && this.items[18].getCount() >= this.characters[this.charCursor].getSkills()[this.upgradeSkill].getCapsules()) {
							Dialogs.showMessage("开启成功。", 15);
							this.gold -= this.characters[this.charCursor].getSkills()[this.upgradeSkill].getUnlockGold();
							this.items[18].use(this.characters[this.charCursor].getSkills()[this.upgradeSkill].getCapsules());
							this.characters[this.charCursor].getSkills()[this.upgradeSkill].setEnabled(true);
						} else {
							Dialogs.showMessage(this.gold < this.characters[this.charCursor].getSkills()[this.upgradeSkill].getUnlockGold() ? "元宝不足。" : "技能胶囊不足，技能胶囊可以砸宝箱获得。", 15);
						}
					}
					switch (GameHost.mapKey(Game.keyCode)) {
						case -7:
							// Seat 0 is pointed again at the characters entry for its role before
							// leaving.
							this.seats[0] = this.characters[this.seats[0].getRole()];
							if (this.lastScene == 37) {
								Resources.mapSheet.release();
								setPendingState(37, true);
							} else {
								setPendingState(30, true);
							}
							// Ownership and skill flags are saved on every exit; saveOwned also
							// writes the ingots and saveSkills commits.
							saveOwned();
							saveSkills();
							Game.resetInput();
							break;
						case -6:
						case -5:
						case 53:
							switch (this.focus) {
								case 0:
									// A skill can be unlocked only for an owned character.
									if (!unlocked) {
										Dialogs.showConfirm("开启当前人物？", "是", "否");
									} else {
										Dialogs.showMessage("已开启。", 15);
									}
									break;
								case 1:
									if (!unlocked) {
										Dialogs.showMessage("请先开启人物。", 15);
									} else if (!learned) {
										Dialogs.showConfirm("开启当前技能？", "是", "否");
									} else {
										Dialogs.showMessage("已开启。", 15);
									}
									break;
							}
							break;
						case -4:
						case 54:
							// Left and right step the character or the skill of the focused row,
							// wrapping, and restart the description scroll.
							this.upgradeScroll = 0;
							switch (this.focus) {
								case 0:
									this.charCursor++;
									if (this.charCursor > this.characters.length - 1) {
										this.charCursor = 0;
									}
									break;
								case 1:
									this.upgradeSkill++;
									if (this.upgradeSkill > this.characters[this.charCursor].getSkills().length - 1) {
										this.upgradeSkill = 0;
									}
									break;
							}
							break;
						case -3:
						case 52:
							this.upgradeScroll = 0;
							switch (this.focus) {
								case 0:
									this.charCursor--;
									if (this.charCursor < 0) {
										this.charCursor = this.characters.length - 1;
									}
									break;
								case 1:
									this.upgradeSkill--;
									if (this.upgradeSkill < 0) {
										this.upgradeSkill = this.characters[this.charCursor].getSkills().length - 1;
									}
									break;
							}
							break;
						case -2:
						case -1:
						case 50:
						case 56:
							// Vertical keys toggle between the two rows.
							this.focus = 1 - this.focus;
							this.upgradeScroll = 0;
							break;
					}
				}
				break;
			}
			case 35:
				// The item list is drawn over the table and hand.
				drawBackground(Game.graphics);
				drawHand(Game.graphics);
				drawItems(Game.graphics);
				break;
			case 36:
				drawBackground(Game.graphics);
				drawHand(Game.graphics);
				// Skill prompt before play: confirmState 100 is the use-skills question, 101 the
				// turn-off-hints question.
				if (!Dialogs.isActive()) {
					if (Dialogs.isAccepted()) {
						Dialogs.dismiss();
						if (this.confirmState == 100) {
							// Accepting 100 opens the skills screen with skillOpener 36, which
							// allows skill 0 and clears the round's used flag.
							this.skillUsed = false;
							this.skillOpener = 36;
							setPendingState(37, true);
							this.confirmState = 0;
						} else if (this.confirmState == 101) {
							setPendingState(11, true);
							this.confirmState = 0;
							// Accepting 101 turns skill hints off, saves that setting and starts
							// play.
							GameHost.skillHints = false;
							Game.saveSetting((byte) 0, 1);
							Game.resetInput();
						}
					}
					if (Dialogs.isDeclined()) {
						Dialogs.dismiss();
						if (this.confirmState == 100) {
							// Declining 100 asks whether to turn hints off; declining 101 just
							// starts play.
							Dialogs.showConfirm("是否关闭技能提醒功能，您可以随时在游戏设置重新开启此功能。", "是", "否");
							this.confirmState = 101;
							break;
						} else if (this.confirmState == 101) {
							setPendingState(11, true);
							this.confirmState = 0;
						}
					}
				}
				break;
			case 37:
				drawBackground(Game.graphics);
				drawSkills(Game.graphics);
				// Holding -3, -4, '4' or '6' over the skills screen shows the whole hand.
				switch (Game.heldKey) {
					case -4:
					case -3:
					case 52:
					case 54:
						drawHandOverview(Game.graphics, 0);
						break;
				}
				break;
			case 38:
				drawUseBuyMenu(Game.graphics);
				break;
			case 39: {
				Graphics g = Game.graphics;
				drawShop(g);
				GameHost.setLeftLabel("确定");
				GameHost.setRightLabel("返回");
				// Buy screen panel: quantity with arrows and the total price.
				drawPanelFrame(g, 30, 110, 180, 100);
				g.setColor(0);
				g.drawString("数量", 120, 123, 17);
				g.drawString("" + this.quantity, 120, 145, 17);
				drawSideArrow(g, 80 - this.blink, 145, 17, 0);
				drawSideArrow(g, 160 + this.blink, 145, 17, 1);
				// Items are indexed as page * 6 + itemCursor, e.g. page 1 cursor 2 is item 8; the
				// total is unit price times quantity.
				g.drawString("总价：" + this.items[(this.page * 6) + this.itemCursor].getPrice() * this.quantity, 120, 167, 17);
				this.blink++;
				this.blink %= 2;
				if (!Dialogs.isActive()) {
					if (Dialogs.isAccepted()) {
						Dialogs.dismiss();
						// Accepting takes price times quantity from the ingots, adds the items and
						// returns to the shop.
						this.gold -= this.items[(this.page * 6) + this.itemCursor].getPrice() * this.quantity;
						this.items[(this.page * 6) + this.itemCursor].add(this.quantity);
						setPendingState(32, true);
						Dialogs.showMessage("购买成功！", 20);
					}
					switch (GameHost.mapKey(Game.keyCode)) {
						case -7:
							setPendingState(32, true);
							break;
						case -6:
						case -5:
						case 53:
							// Buying needs the whole total: a price of 30 with quantity 4 needs
							// 120 ingots.
							if (this.gold < this.items[(this.page * 6) + this.itemCursor].getPrice() * this.quantity) {
								Dialogs.showMessage("元宝不足！", 20);
								break;
							} else {
								Dialogs.showConfirm("确认购买？", "是", "否");
								break;
							}
						case -4:
						case 54:
							this.quantity++;
							if (this.quantity > 99) {
								this.quantity = 99;
							}
							break;
						case -3:
						case 52:
							this.quantity--;
							if (this.quantity < 1) {
								this.quantity = 1;
							}
							break;
					}
				}
				break;
			}
			case 40: {
				Graphics g = Game.graphics;
				drawBackground(g);
				if (this.won) {
					// When popImage returns false the rest of the screen is skipped for this
					// frame.
					if (!GameHost.popImage(Game.graphics, Resources.effSheet.getImage(29), 120, 190, 3)) {
						break;
					}
					g.drawImage(Resources.effSheet.getImage(28), 120, 174, 33);
					// anim / 2 advances the burst by one stage every two frames.
					drawBurst(g, 120, 174, anim / 2);
				} else {
					if (!GameHost.popImage(Game.graphics, Resources.effSheet.getImage(23), 120, 190, 3)) {
						break;
					}
					g.drawImage(Resources.effSheet.getImage(22), 120, 190, 3);
					drawSparkle(g, 64, 223, anim / 2);
					drawSparkle(g, 120, 188, anim / 2 + 1);
					drawSparkle(g, 180, 211, anim / 2 + 2);
				}
				anim++;
				// Keys are accepted only after 25 frames.
				if (anim > 25) {
					GameHost.setLeftLabel("继续");
					GameHost.setRightLabel("退出");
					if (!Dialogs.isActive()) {
						switch (Game.keyCode) {
							case -7:
								// Exit: modes 0 and 2 drop the table and return to the host's
								// state 20; mode 1 settles the round, saves items and match,
								// clears the direct action and returns to the hub.
								if (this.host.mode == 0 || this.host.mode == 2) {
									releaseTable();
									GameHost.setState(20);
								} else if (this.host.mode == 1) {
									endRound();
									saveItems();
									saveMatch();
									this.actionPending = false;
									this.actionLevel = 0;
									this.winItemUsed = false;
									setPendingState(30, true);
								}
								break;
							case -6:
							case -5:
							case 53:
								if (this.host.mode == 1) {
									// Continue in mode 1 first checks the room fee, then settles
									// and saves as on exit and goes to the pre-round screen.
									if (this.gold < StageCosts.costs[this.roomIndex]) {
										Dialogs.showMessage("你的元宝不足以支付报名费了。", 15);
										break;
									} else {
										endRound();
										saveItems();
										saveMatch();
										this.actionPending = false;
										this.actionLevel = 0;
										this.winItemUsed = false;
										setPendingState(4, true);
										break;
									}
								} else if (this.host.mode == 0) {
									// Mode 0 settles and deals again at once, restarting the room
									// music; the remaining mode goes back to the pre-round screen.
									endRound();
									startRound();
									GameHost.playMusic(roomTrack(this.roomIndex));
									break;
								} else {
									setPendingState(4, true);
									break;
								}
						}
					}
				}
				break;
			}
			case 41: {
				Graphics g = Game.graphics;
				drawBackground(g);

				drawPanelFrame(g, 35, 102, 170, 116);
				g.drawImage(Resources.effSheet.getImage(1), 47, 114, 20);

				// Three chests drawn 45 pixels apart.
				int chestCount = this.chests.length;
				for (int chestIdx = 0; chestIdx < chestCount; ++chestIdx) {
					this.chests[chestIdx].draw(60 + chestIdx * 45, 172);
				}

				// chestFrame counts the frames of a chest opening; the cursor sprite is drawn
				// only for its first six frames.
				if (this.chestFrame <= 5) {
					// The cursor sprite steps through effect images 18 to 20 with matching offsets
					// as the opening begins.
					int cursorX = 74 + this.chestCursor * 47;
					int frame = this.chestFrame;
					if (frame > 2) {
						frame = 2;
					}
					Resources.effSheet.getImage(frame + 18);
					g.drawImage(Resources.effSheet.image, cursorX - (frame == 1 ? 7 : (frame == 2 ? 31 : 0)), 132 + (frame == 1 ? 5 : (frame == 2 ? 19 : 0)), 20);
				}

				GameHost.setLeftLabel("开启");
				GameHost.setRightLabel("跳过");

				if (this.chestOpening) {
					++this.chestFrame;
					// The chest is marked opened on the second frame.
					if (this.chestFrame == 2) {
						this.chests[this.chestCursor].markOpened();
					}
					if (this.chestFrame > 4) {
						// From frame 5 a burst plays over the chest at stage chestFrame - 2, that
						// is 3 to 13.
						drawBurst(g, 60 + this.chestCursor * 45 + 15, 187, this.chestFrame - 2);
					}
					// After frame 15 the drop is paid: drop type -1 means ingots, any other type
					// is the index of the item to add to.
					if (this.chestFrame > 15) {
						this.chestFrame = 0;
						this.chestOpening = false;
						String rewardText = null;
						int itemIndex = this.chests[this.chestCursor].getDropType();
						int amount = this.chests[this.chestCursor].getDropNum();
						if (itemIndex == -1) {
							rewardText = amount + "元宝";
							this.gold += amount;
						} else {
							rewardText = this.items[itemIndex].getName() + "*" + amount;
							this.items[itemIndex].add(amount);
						}
						Dialogs.showMessage("恭喜您获得|" + rewardText + "|", -1);
						this.confirmState = 30;
					}
					return;
				}

				if (!Dialogs.isActive()) {
					// Once the reward message has closed, an opened chest sends the game to the
					// win screen (40).
					if (this.confirmState == 30) {
						this.confirmState = 0;
						int opened = 0;
						for (int i = 0; i < this.chests.length; i++) {
							if (this.chests[i].isOpened()) {
								++opened;
							}
						}
						if (opened > 0) {
							setPendingState(40, true);
						}
						return;
					}

					switch (Game.keyCode) {
						case -7:
							setPendingState(40, true);
							break;
						case -6:
						case -5:
						case 53:
							int opened = 0;
							for (int i = 0; i < this.chests.length; i++) {
								if (this.chests[i].isOpened()) {
									++opened;
								}
							}
							// Only one chest may be opened per visit.
							if (opened > 0) {
								Dialogs.showMessage("每次只能开启1个宝箱。", 15);
							} else {
								if (!this.chests[this.chestCursor].isOpened()) {
									this.chestOpening = true;
								}
							}
							break;
						case -4:
						case 54:
							++this.chestCursor;
							if (this.chestCursor > chestCount - 1) {
								this.chestCursor = 0;
							}
							break;
						case -3:
						case 52:
							--this.chestCursor;
							if (this.chestCursor < 0) {
								this.chestCursor = chestCount - 1;
							}
							break;
					}
				}
				break;
			}
			case 42: {
				Graphics g = Game.graphics;
				drawBackground(Game.graphics);
				drawHand(Game.graphics);
				drawHandCursor(Game.graphics);
				drawColumns(Game.graphics);
				if (this.prizeStep == 0) {
					// The claim sequence has three steps kept in prizeStep: the pop-in image, the
					// burst pattern, then the reward panel.
					if (GameHost.slideImage(Game.graphics, Resources.effSheet.getImage(0), 3)) {
						// Counts frames only while slideImage returns true; from frame 8 the
						// overlay shows effect image 8, then 9.
						this.prizeFrame++;
						if (this.prizeFrame >= 8) {
							GameHost.popFrame = 0;
							// (prizeFrame - 8) / 2 capped at 1: frames 8 and 9 give image 8, frame
							// 10 gives image 9.
							int frame = (this.prizeFrame - 8) / 2;
							if (frame > 1) {
								frame = 1;
							}
							g.drawImage(Resources.effSheet.getImage(frame + 8), 120, 142, 3);
						}
						if (this.prizeFrame > 10) {
							this.prizeStep = 1;
							this.prizeFrame = 0;
						}
					}
				} else if (this.prizeStep == 1) {
					// Burst stages 1 to 8 over 15 frames.
					drawBurst(g, 120, 150, prizeFrame / 2 + 1);
					this.prizeFrame++;
					if (this.prizeFrame >= 15) {
						this.prizeStep = 2;
						this.prizeFrame = 0;
						this.textBox.setText("恭喜您鸿运当头，得到系统奖励的|100元宝|。");
						this.textBox.setRange(150, Game.lineHeight << 2);
					}
				} else if (this.prizeStep == 2) {
					// Panel height fits the laid-out text plus the title and margins.
					int height = (this.textBox.lineCount + 1) * Game.lineHeight + 35;
					int top = 160 - height / 2;
					drawPanelFrame(g, 30, top, 180, height);
					g.setColor(255);
					g.drawString("天降大奖", 120, top + 13, 17);
					this.textBox.paint(120, top + (Game.lineHeight + 15), null, 0, 17);
					switch (Game.keyCode) {
						case -6:
						case -5:
						case 53:
							// Select adds 100 ingots and returns to play.
							this.gold += 100;
							setPendingState(11, true);
							break;
					}
				}
				break;
			}
			case 50:
				drawBackground(Game.graphics);
				this.host.mainMenu.drawHelpPage(Game.graphics);
				switch (Game.keyCode) {
					case -7:
						setPendingState(18, true);
						break;
				}
				break;
			default:
				break;
		}
	}

    /**
     * Routes a key press by phase: 9 edits the player's hand before play, 11 delegates to the
     * trick-play handler, 13 only arms bidTurns. Other phases ignore keys.
     */
    public final void onKeyPressed(int rawKey) {
        outer:
        switch (state) {
            case 9: {
                int key = GameHost.mapKey(rawKey);
                // key codes 4097..4175 toggle the card at that index directly
                if (key > 4096 && key < 4176) {
                    // Direct keys map to hand indexes: 4100 addresses index 3.
                    cursor = key - 4097;
                    if (board.hands[0][cursor] >= 0) {
                        // select and deselect flip a card between its plain value and its
                        // selected, negative value.
                        board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                    } else {
                        board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                    }
                }
                if (!Dialogs.isActive()) {
                    switch (key) {
                        case -7:
                            // -7 clears the whole selection.
                            deselectAll();
                            break outer;
                        case -6:
                            GameHost.playSound("press");
                            // -6 opens the in-game menu, marking it as opened from selection.
                            menuFromBottom = 1;
                            setPendingState(18, true);
                            break outer;
                        case -5:
                        case 53: {
                            int selected = 0;
                            for (int i = 0; i < board.hands[0].length; i++) {
                                if (board.hands[0][i] < 0) {
                                    selected++;
                                }
                            }
                            // Exactly bottomCount cards must be selected: with 8 required, 7 or 9
                            // only show the message.
                            if (selected != board.bottomCount) {
                                Dialogs.showMessage("\u5e95\u724c\u5fc5\u987b" + board.bottomCount + "\u5f20\uff01", 15);
                                break outer;
                            }
                            // collectSelected runs before the selected slots are zeroed.
                            board.collectSelected();
                            // Scans columnLimit + bottomCount slots because the hand holds the extra
                            // cards at this point. Selected slots are zeroed so compactHands can
                            // drop them.
                            for (int i = 0; i < board.columnLimit + board.bottomCount; i++) {
                                if (board.hands[0][i] < 0) {
                                    board.hands[0][i] = 0;
                                }
                            }
                            board.compactHands();
                            board.sortHand(0);
                            // After the discards the hand holds columnLimit cards again.
                            board.columnCounts[0] = board.columnLimit;
                            setPendingState(10, true);
                            break outer;
                        }
                        case -4:
                        case 54:
                            cursor++;
                            // Stepping right past the last card wraps to 0 and scrolls the window
                            // back to the start; otherwise the window follows the cursor.
                            if (cursor > board.columnCounts[0] - 1) {
                                cursor = 0;
                                while (cursor < firstVisible) {
                                    firstVisible--;
                                }
                                break;
                            }
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                            break;
                        case -3:
                        case 52:
                            cursor--;
                            if (cursor < 0) {
                                cursor = board.columnCounts[0] - 1;
                                while (cursor >= firstVisible + visibleCount) {
                                    firstVisible++;
                                }
                                break;
                            }
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                            break;
                        case -2:
                        case 56:
                            // -2 and '8' deselect the card under the cursor; -1 and '2' below
                            // select it.
                            if (board.hands[0][cursor] < 0) {
                                board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                                Game.heldKey = Game.NONE;
                            }
                            break;
                        case -1:
                        case 50:
                            if (board.hands[0][cursor] >= 0) {
                                board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                                break outer;
                            }
                            break;
                        case 35:
                            break outer;
                        case 49:
                            // '1' and '3' jump to the start of the previous or next suit, kept
                            // inside the hand.
                            cursor = board.prevSuitStart(cursor);
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                            break;
                        case 51:
                            cursor = board.nextSuitStart(cursor);
                            if (cursor > board.columnCounts[0] - 1) {
                                cursor = board.columnCounts[0] - 1;
                            }
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 11:
                runPlayStep(GameHost.mapKey(rawKey));
                return;
            case 13:
                switch (GameHost.mapKey(rawKey)) {
                    case -6:
                    case -5:
                    case 53:
                        if (bidTurns == 0) {
                            bidTurns = 15;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Trick play: at step 0 a computer seat plays at once while the player's selection follows
     * keys; step 1 applies the play, sounds and effects; later steps only wait.
     */
    private void runPlayStep(int key) {
        if (playStep == 0) {
            if (currentPlayer != 0) {
                // The computer seat picks its cards for this trick position, and the next call
                // applies them.
                board.computerPlay(currentPlayer, trickIndex);
                playStep++;
                return;
            }
            updateIdleChat();
            // key codes 4097..4175 toggle the card at that index directly
            if (key > 4096 && key < 4176) {
                cursor = key - 4097;
                if (board.hands[0][cursor] >= 0) {
                    board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                } else {
                    board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                }
            }
            if (!Dialogs.isActive()) {
                // This switch reads Game.keyCode directly, while the direct card keys above use
                // the mapped key.
                switch (Game.keyCode) {
                    case -7:
                        // Outside quick play (mode 0) the key opens the skills screen (37);
                        // skillOpener 11 brings the game back to play afterwards.
                        if (host.mode != 0) {
                            skillOpener = 11;
                            setPendingState(37, true);
                            return;
                        }
                        break;
                    case -6:
                        menuFromBottom = 0;
                        setPendingState(18, true);
                        return;
                    case -5:
                    case 53: {
                        cancelRecommend();
                        // The selection is gathered and checked; a refusal calls restoreSelection
                        // so the player can adjust it.
                        board.collectSelected();
                        if (board.selectedCount(0) != 0) {
                            // A legal play zeroes the chosen slots and compacts and sorts the hand
                            // before moving to step 1, and hides the chat bubbles.
                            if (board.canPlay(trickIndex)) {
                                for (int i = 0; i < board.columnLimit + board.bottomCount; i++) {
                                    if (board.hands[0][i] < 0) {
                                        board.hands[0][i] = 0;
                                    }
                                }
                                board.compactHands();
                                board.sortHand(0);
                                playStep++;
                                for (int i = 1; i < 4; i++) {
                                    hideBubble(i);
                                }
                                GameHost.playSound("card");
                                return;
                            }
                            Dialogs.showMessage("\u4e0d\u80fd\u51fa\u6b64\u724c\uff01", 15);
                            board.restoreSelection(0);
                            return;
                        }
                        Dialogs.showMessage("\u8bf7\u9009\u62e9\u724c\uff01", 15);
                        board.restoreSelection(0);
                        return;
                    }
                    case -4:
                    case 54: {
                        cursor++;
                        if (cursor > board.columnCounts[0] - 1) {
                            cursor = 0;
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                        } else {
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                        }
                        return;
                    }
                    case -3:
                    case 52: {
                        cursor--;
                        if (cursor < 0) {
                            cursor = board.columnCounts[0] - 1;
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                        } else {
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                        }
                        return;
                    }
                    case -2:
                    case 56:
                        if (board.hands[0][cursor] < 0) {
                            board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                            // Clearing the held key after a deselect keeps the same press from
                            // also opening the hand overview, which state 11 draws while -2 is
                            // held.
                            Game.heldKey = Game.NONE;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (board.hands[0][cursor] >= 0) {
                            board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                            return;
                        }
                        break;
                    case 35:
                        return;
                    case 48: {
                        // with cards already selected, 0 clears them; otherwise it asks for a recommendation
                        int selected = 0;
                        for (int i = 0; i < board.hands[0].length; i++) {
                            if (board.hands[0][i] < 0) {
                                selected++;
                            }
                        }
                        if (selected > 0) {
                            deselectAll();
                            return;
                        }
                        cancelRecommend();
                        board.recommend(trickIndex);
                        int first = 0;
                        // After a recommendation the cursor jumps to the first recommended card
                        // and the window scrolls to it.
                        for (int i = 0; i < board.hands[0].length; i++) {
                            if (board.hands[0][i] < 0) {
                                first = i;
                                break;
                            }
                        }
                        cursor = first;
                        while (cursor < firstVisible) {
                            firstVisible--;
                        }
                        while (cursor >= firstVisible + visibleCount) {
                            firstVisible++;
                        }
                        break;
                    }
                    case 49:
                        cursor = board.prevSuitStart(cursor);
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        while (cursor < firstVisible) {
                            firstVisible--;
                        }
                        break;
                    case 51:
                        cursor = board.nextSuitStart(cursor);
                        if (cursor > board.columnCounts[0] - 1) {
                            cursor = board.columnCounts[0] - 1;
                        }
                        while (cursor >= firstVisible + visibleCount) {
                            firstVisible++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (playStep == 1) {
                // playSelected returns the seat's remaining card count.
                board.columnCounts[currentPlayer] = board.playSelected(currentPlayer);
                playTypes[currentPlayer] = board.classifyPlay(currentPlayer);
                boolean voiced = false;
                // Lead plays: types 2 and 3, types 4 and 14 when comboSize is above 2, and type 11
                // get voiced sounds; type 11 also sets trumpLed.
                if (trickIndex == 0) {
                    switch (playTypes[currentPlayer]) {
                        case 2:
                        case 3:
                            GameHost.playSound(seats[currentPlayer].isFemale() ? "g_throwcard" : "b_throwcard");
                            voiced = true;
                            break;
                        case 4:
                        case 14:
                            if (board.comboSize > 2) {
                                GameHost.playSound(seats[currentPlayer].isFemale() ? "g_tractor" : "b_tractor");
                                voiced = true;
                            }
                            break;
                        case 11:
                            trumpLed = true;
                            GameHost.playSound(seats[currentPlayer].isFemale() ? "g_getmain" : "b_getmain");
                            voiced = true;
                            break;
                        default:
                            break;
                    }
                } else if (!trumpLed) {
                    switch (playTypes[currentPlayer]) {
                        case 11:
                        case 14:
                            if (board.trumpSuit != -1 && board.trumpSuit != 4) {
                                GameHost.playSound(seats[currentPlayer].isFemale() ? "g_kill" : "b_kill");
                                voiced = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Plays without a voiced sound get the plain card sound.
                if (!voiced) {
                    GameHost.playSound("card");
                }
                if (trickIndex == 0) {
                    board.comboSize = board.selectedCount(currentPlayer);
                }
                boolean animated;
                // effectFor picks an animation: 4 or 10 effect 3, 5 or 11 effect 2, 6, 7, 12 or 13
                // effect 1, 8 or 14 effect 4, each returning to play (11).
                switch (board.effectFor(playTypes[currentPlayer], currentPlayer)) {
                    case 4:
                    case 10:
                        beginTransition(3, 11);
                        animated = true;
                        break;
                    case 5:
                    case 11:
                        beginTransition(2, 11);
                        animated = true;
                        break;
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        beginTransition(1, 11);
                        animated = true;
                        break;
                    case 8:
                    case 14:
                        beginTransition(4, 11);
                        animated = true;
                        break;
                    default:
                        animated = false;
                        break;
                }
                // With an effect running, the turn is not advanced here: state 28 calls nextTurn
                // when the effect ends.
                if (!animated) {
                    nextTurn();
                }
                if (playStep == 0) {
                    return;
                }
            }
            // Later calls count the pause; reaching 9 wraps to 0 for the next seat.
            playStep++;
            if (playStep >= 9) {
                playStep = 0;
            }
        }
    }

    private void nextTurn() {
        int player = this.currentPlayer;
        int played = this.trickIndex;
        // Computer seats may speak after playing: a leader's line is kind 7, a follower's kind 6
        // when an opponent currently holds the trick, else kind 5.
        if (GameHost.chatEnabled && Game.random(0, 1000) < 1000 && player != 0) {
            if (played == 0) {
                showBubble(player, pickLine(7, player), 1);
            } else {
                // The leader's seat: player 0 with 2 plays made gives (0 - 2 + 4) % 4 = 2.
                int winner = board.currentWinner((player - played + 4) % 4);
                showBubble(player, pickLine(winner != player && (winner & 1) != (player & 1) ? 6 : 5, player), 0);
            }
        }
        this.trickIndex++;
        this.currentPlayer++;
        // When the turn comes round to seat 0 the cursor moves to the first playable card.
        if (this.currentPlayer % 4 == 0) {
            cursor = board.firstPlayable();
            firstVisible = cursor;
        }
        chatTimer = 0;
        if (this.trickIndex == 1 && this.currentPlayer == 0) {
            this.currentPlayer = 4;
        }
        this.currentPlayer %= 4;
        // Four plays end the trick: the winner leads next, moods show the result, and state 12
        // animates the trick.
        if (this.trickIndex == 4) {
            this.trickIndex = 0;
            trumpLed = false;
            this.currentPlayer = board.currentWinner(this.currentPlayer);
            int winner = this.currentPlayer;
            if (GameHost.expressionsEnabled) {
                // The winner and partner take mood 5; the other two get mood 4 or 3 at random.
                seats[winner].setMood((byte) 5);
                seats[(winner + 2) % 4].setMood((byte) 5);
                seats[(winner + 1) % 4].setMood(Game.random(0, 1) == 0 ? (byte) 4 : (byte) 3);
                seats[(winner + 3) % 4].setMood(Game.random(0, 1) == 0 ? (byte) 4 : (byte) 3);
            }
            setPendingState(12, true);
        }
        // On the player's turn the playable cards are marked and at most one outstanding tip is
        // shown, in order 0 to 3, each saved once shown.
        if (this.currentPlayer == 0) {
            board.markPlayable(this.trickIndex);
            // one-time tips, remembered in the saved record
            if (!GameBoard.tipsShown[0]) {
                Dialogs.showMessage("\u8bf7\u6309\u5de6\u53f3\u952e\u9009\u62e9\u724c\uff0c\u4e0a\u952e\u9009\u5b9a\u724c\uff0c\u4e0b\u952e\u53d6\u6d88\u724c\uff0c\u6309\u4e2d\u952e\u51fa\u724c\u3002",
                        -1);
                GameBoard.tipsShown[0] = true;
                Game.save(1, 1457, 0);
                return;
            }
            if (!GameBoard.tipsShown[1]) {
                Dialogs.showMessage("\u5982\u679c\u60f3\u5168\u89c8\u624b\u724c\uff0c\u8bf7\u6309\u4f4f\u4e0b\u952e\u62168\u952e\u3002",
                        -1);
                GameBoard.tipsShown[1] = true;
                Game.save(1, 1457, 1);
                return;
            }
            if (!GameBoard.tipsShown[2]) {
                Dialogs.showMessage("\u5149\u6807\u4f1a\u667a\u80fd\u843d\u5728\u53ef\u51fa\u82b1\u8272\u724c\u7684\u533a\u57df\u5185\u30021\u952e\u548c3\u952e\u53ef\u5c06\u5149\u6807\u5feb\u901f\u8df3\u5230\u4e0b\u4e2a\u82b1\u8272\u7684\u9996\u5f20\u724c\u4e0a\u3002",
                        -1);
                GameBoard.tipsShown[2] = true;
                Game.save(1, 1457, 2);
                return;
            }
            if (!GameBoard.tipsShown[3]) {
                Dialogs.showMessage("\u63090\u952e\u53ef\u4ee5\u8ba9\u7535\u8111\u63a8\u8350\u51fa\u724c\u3002\\\u7535\u8111\u63a8\u8350\u4ec5\u4f9b\u53c2\u8003\uff0c\u4eba\u5fc3\u53f5\u6d4b\u8bf7\u60a8\u4e2a\u4eba\u51b3\u65ad\u3002",
                        -1);
                GameBoard.tipsShown[3] = true;
                Game.save(1, 1457, 3);
                return;
            }
        }
    }

    // selected cards are stored as negative values
    private void deselectAll() {
        for (int i = 0; i < board.hands[0].length; i++) {
            if (board.hands[0][i] < 0) {
                board.hands[0][i] = board.deselect(board.hands[0][i]);
            }
        }
    }

    // A recommendation leaves nothing behind but the marked cards, which the play then uses, so
    // there is nothing to undo before the board is asked again.
    private void cancelRecommend() {
    }

    public final void onKeyReleased(int key) {
        switch (state) {
            case 9:
            case 11:
                // Game.NONE is the marker set after a deselect key. Releasing any other key resets
                // the hold counter.
                if (key != Game.NONE) {
                    holdCount = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Held direction keys move the cursor like auto-repeat in states 9 and 11, starting with the
     * fourth repeat.
     */
    public final void onKeyRepeated(int key) {
        switch (state) {
            case 9:
                if (!Dialogs.isActive()) {
                    switch (key) {
                        case -4:
                        case 54:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor++;
                                if (cursor > board.columnCounts[0] - 1) {
                                    cursor = 0;
                                    while (cursor < firstVisible) {
                                        firstVisible--;
                                    }
                                    break;
                                }
                                while (cursor >= firstVisible + visibleCount) {
                                    firstVisible++;
                                }
                            }
                            break;
                        case -3:
                        case 52:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor--;
                                if (cursor < 0) {
                                    cursor = board.columnCounts[0] - 1;
                                    while (cursor >= firstVisible + visibleCount) {
                                        firstVisible++;
                                    }
                                    break;
                                }
                                while (cursor < firstVisible) {
                                    firstVisible--;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 11:
                // During play, repeats count only on the player's own turn at step 0.
                if (playStep == 0 && currentPlayer == 0 && !Dialogs.isActive()) {
                    switch (key) {
                        case -4:
                        case 54:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor++;
                                if (cursor > board.columnCounts[0] - 1) {
                                    cursor = 0;
                                    while (cursor < firstVisible) {
                                        firstVisible--;
                                    }
                                    break;
                                }
                                while (cursor >= firstVisible + visibleCount) {
                                    firstVisible++;
                                }
                            }
                            break;
                        case -3:
                        case 52:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor--;
                                if (cursor < 0) {
                                    cursor = board.columnCounts[0] - 1;
                                    while (cursor >= firstVisible + visibleCount) {
                                        firstVisible++;
                                    }
                                    break;
                                }
                                while (cursor < firstVisible) {
                                    firstVisible--;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame ticks for expressions and bubbles in the dealing, bidding, selection, play and
     * trick-end states.
     */
    public final void updateAnimations() {
        switch (state) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 12: {
                if (GameHost.expressionsEnabled) {
                    for (int i = 0; i < 3; i++) {
                        // An active expression runs 20 frames then returns to idle; an idle seat
                        // starts one when Game.random(0, 100) returns 99 or more.
                        if (expressionTimers[i] != -1) {
                            expressionTimers[i]++;
                            if (expressionTimers[i] > 20) {
                                expressionTimers[i] = 0;
                                setExpression(i + 1, 257);
                            }
                        } else if (Game.random(0, 100) >= 99) {
                            setExpression(i + 1, 1026);
                        }
                    }
                }
                if (GameHost.chatEnabled) {
                    for (int i = 0; i < 3; i++) {
                        // A shown bubble is hidden after 40 frames.
                        if (bubbleState[i] > -1) {
                            bubbleStage[i]++;
                            if (bubbleStage[i] > 40) {
                                hideBubble(i + 1);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Public state change with setup, applied on the next applyPendingState.
     */
    public final void setState(int state) {
        setPendingState(state, true);
    }

    /**
     * Only one change can be queued; a later call before applyPendingState replaces an earlier
     * one.
     */
    private void setPendingState(int newState, boolean runSetup) {
        this.pendingState = newState;
        this.runSetup = runSetup;
    }

    /**
     * Bidding goes around the table. With no declarer after more than four turns it goes to phase
     * 20. Returning to the declarer ends bidding (phase 8). The human is skipped when bidChoices[0]
     * is 0, which recurses to the next seat.
     */
    private void advanceSeat() {
        // Each step resets the per-turn timer before the checks.
        stepTimer = 0;
        currentPlayer++;
        currentPlayer %= 4;
        bidTurns++;
        // With no declarer, the fifth advance ends bidding with a random trump (20).
        if (board.declarer == -1 && bidTurns > 4) {
            setPendingState(20, true);
            return;
        }
        if (currentPlayer == board.declarer) {
            setPendingState(8, true);
            return;
        }
        if (currentPlayer == 0 && board.bidChoices[0] == 0) {
            advanceSeat();
        }
    }

    /**
     * Reacts to a bid: holder is the declarer before the bid, bidder the seat that just bid.
     */
    private void onBid(int holder, int bidder) {
        bidCount++;
        if (bidder != 0) {
            if (GameHost.expressionsEnabled) {
                // First bid: bidder 1032, its partner 521, the others 518; later bids: bidder 515,
                // partner 521, an outbid holder 519 or 1034, the rest 518. setExpression only
                // tells 257 from other values, so each of these starts a timer.
                if (bidCount <= 1) {
                    setExpression(bidder, 1032);
                    setExpression((bidder + 2) % 4, 521);
                    for (int p = 1; p < 4; p++) {
                        if (p != bidder && p != (bidder + 2) % 4) {
                            setExpression(p, 518);
                        }
                    }
                } else {
                    setExpression(bidder, 515);
                    setExpression((bidder + 2) % 4, 521);
                    if (bidder != holder) {
                        setExpression(holder, bidCount > 2 ? 519 : 1034);
                    }
                    for (int p = 1; p < 4; p++) {
                        if (p != bidder && p != holder && p != (bidder + 2) % 4) {
                            setExpression(p, 518);
                        }
                    }
                }
            }
            // Bubble kind 4 when the holder bids again, 2 for the first bid and 3 for an overbid.
            showBubble(bidder, pickLine(holder == bidder ? 4 : bidCount == 1 ? 2 : 3, bidder), 0);
        }
        // Every seat's allowed bids are refreshed after each bid.
        for (int i = 0; i < 4; i++) {
            board.bidChoices[i] = board.bidChoicesFor(i);
        }
    }

    /**
     * Draws count card backs: x steps by 92 / (bottomCount / 2) inside a row, so 8 cards sit 23
     * pixels apart from x 74 to 143, and from the fifth card y moves down 20.
     */
    private void drawBottomCards(Graphics graphics, int count, boolean flag) {
        int y = 185;
        for (int i = 0; i < count; i++) {
            if (i == 4) {
                y += 20;
            }
            Resources.cardSheet.getImage(0);
            graphics.drawImage(Resources.cardSheet.image, 74 + 92 / (board.bottomCount / 2) * (i % (board.bottomCount / 2)), y, 20);
        }
    }

    /**
     * Icons sit side by side on one sheet: icons 0 and 1 are 7 px wide, icons 2 to 4 (2 the up
     * arrow, 3 the down arrow) are 11 px wide, and all are 11 px tall. Any other icon draws nothing.
     */
    public static void drawArrowIcon(int x, int y, int icon) {
        Resources.uiSheet.getImage(1);
        int srcX = 0;
        int width = 0;
        switch (icon) {
            case 0:
                srcX = 0;
                width = 7;
                break;
            case 1:
                srcX = 7;
                width = 7;
                break;
            case 2:
                srcX = 14;
                width = 11;
                break;
            case 3:
                srcX = 25;
                width = 11;
                break;
            case 4:
                srcX = 36;
                width = 11;
                break;
            default:
                break;
        }
        Game.drawRegion(Resources.uiSheet.image, x, y, srcX, 0, width, 11);
    }

	/**
	 * Pre-round screen for states 3 and 4: -6 pays the fee and deals, -7 opens the shop outside
	 * mode 0, '0' leaves the table.
	 */
	private void drawPreRound(Graphics graphics) {
		drawBackground(graphics);
		
		graphics.drawImage(Resources.uiSheet.getImage(12), 1, 319, 36);		
		graphics.drawImage(Resources.uiSheet.getImage(36), 120, 319, 33);
		
		if (host.mode != 0) {
			// Outside mode 0 an extra icon bobs in the bottom-right corner.
			graphics.drawImage(Resources.uiSheet.getImage(13), 239, 319 - GameHost.bobTable[arrowBob/2], 40);
		}
		
		// The bounce frame counts 0 to 7, and bobTable is indexed by half of it, giving 4
		// positions.
		arrowBob++;
		arrowBob %= 8;		
		
		if(Dialogs.isActive())
			return;
		switch (GameHost.mapKey(Game.keyCode)) {
		case -6:
			// Gold spent in the shop since the room was entered may no longer cover its fee.
			if (host.mode == 1 && gold < StageCosts.costs[roomIndex]) {
				Dialogs.showMessage("你的元宝不足以支付报名费了。", 15);
				break;
			}
			// startRound queues dealing; in mode 1 the fee is taken after it.
			startRound();
			if (host.mode == 1) {
				// Only mode 1 costs gold, and the new total is saved and committed at once.
				gold -= StageCosts.costs[roomIndex];
				saveIngot();
				
				Game.commit();
			}
			break;
		case -7:
			if (host.mode != 0) {
				// The shop returns here (4) when left; lastItemIndex -1 forces its description to
				// be rebuilt.
				backState = 4;
				setPendingState(32, true);
				lastItemIndex = -1;
			}
			break;
		case -5:
		case 53: // 5
			return;
		case 48: // 0
			// All sheets are released before leaving the board, whatever the mode.
			Resources.cardSheet.release();
			Resources.bgSheet.release();
			Resources.uiSheet.release();
			Assets.newSheet.release();
			Resources.effSheet.release();
			
			// Leaving goes to the picker in mode 0, the hub in mode 1, and drops the table in mode
			// 2.
			switch (host.mode) {
			case 0:
				setPendingState(29, true);
				break;
			case 1:
				setPendingState(30, true);
				break;
			case 2:
				releaseTable();
				GameHost.setState(20);
				break;
			}
		}
		
		
	}

	/**
	 * Bid panel: five slots, slot 0 shown only when Board.slotZeroEnabled; the cursor is moved
	 * onto an available slot whenever one exists.
	 */
	private void drawBidPanel(Graphics graphics) {
		boolean user = Board.slotZeroEnabled;

		// Bit 4 of seat 0's bid mask drives slot 0 (no trump), which is also forced off unless
		// slotZeroEnabled. Bits 0 to 3 drive slots 1 to 4 (suits 0 to 3).
		bidSlots[0] = (board.bidChoices[0] >> 4 & 1) > 0;
		if (!user) {
			bidSlots[0] = false;
		}

		for (int i = 1; i < 5; i++) {
			bidSlots[i] = (board.bidChoices[0] >> (i - 1) & 1) > 0;
		}

		int activeCount = 0;
		int firstActive = -1;

		for (int i = 0; i < 5; i++) {
			if (bidSlots[i]) {
				activeCount++;
				if (firstActive == -1) {
					firstActive = i;
				}
			}
		}

		// A cursor on a slot that became unavailable is dropped, then moved to the first available
		// slot.
		if (cursor >= 0 && !bidSlots[cursor]) {
			cursor = -1;
		}

		if (cursor == -1 && activeCount > 0) {
			cursor = firstActive;
		}

		if (cursor >= 0) {
			switch (GameHost.mapKey(Game.keyCode)) {
			case -7:
				if (state == 7) {
					advanceSeat();
				}
				break;

			case -4:
			case 54: // 6 Right
				// Right searches forward cyclically for the next available slot: from slot 4 with
				// only slots 1 and 2 available it lands on 1.
				for (int i = 1; i <= (user ? 5 : 4); i++) {
					if (bidSlots[(cursor + i) % 5]) {
						cursor = (cursor + i) % 5;
						break;
					}
				}
				break;

			case -3:
			case 52: // 4 Left
				// Left searches the other way, i = 4 being one step back: from slot 2, (2 + 4) % 5
				// = 1.
				for (int i = 4; i >= (user ? 0 : 1); i--) {
					if (bidSlots[(cursor + i) % 5]) {
						cursor = (cursor + i) % 5; 
						break;
					}
				}
				break;

			case 4096:
			case 4097:
			case 4098:
			case 4099:
			case 4100:
				// Keys 4096 to 4100 pick slot 0 to 4 directly and then bid it like the select key.
				cursor = Game.keyCode - 4096;
				
				/* Fall through */
			case -6:
			case -5:
			case 53:
				// The seat is captured before playerBid, because that call can change
				// declarer.
				int seat = board.declarer;
				board.playerBid(cursor);
				onBid(seat, 0);

				// Bidding while still dealing does not pass the turn.
				if (state == 7) {
					advanceSeat();
				}
				break;
			}
		}

		int xPos = 60;
		// Without slot 0 the row shifts 12 pixels left to stay centred.
		if (!user) {
			xPos -= 12;
		}

		// Panel background 
		int panelWidth = (user ? 5 : 4) * 24 + 36;
		drawPanelFrame(Game.graphics, 120 - panelWidth / 2, 34, panelWidth, 50);

		for (int i = (user ? 0 : 1); i < 5; i++) {
			Resources.uiSheet.getImage(23);
			// Each slot is a 24 by 22 cell of UI image 23, taken from the lower half when
			// available.
			Game.drawRegion(Resources.uiSheet.image, xPos + i * 24, 47, i * 24, bidSlots[i] ? 22 : 0, 24, 22);
		}

		if (cursor >= 0) {
			// Marker under the cursor slot.
			graphics.drawImage(Resources.uiSheet.getImage(21), xPos + 24 * cursor + 9, 70, 20);
		}
	}

	/**
	 * Draws the declarer's shown cards at its bidPositions cell; the cards and their spread depend
	 * on Board.layout and the bid code.
	 */
	private void drawDeclaration(Graphics graphics) {
        if(Board.layout == 0 && board.declarer > -1) {
        	// bidPositions packs x in the low 16 bits and y in the high 16 bits.
        	int cellX = bidPositions[board.declarer] & 0xffff;
        	int cellY = (bidPositions[board.declarer] >> 16) & 0xffff;
        
	        switch(board.currentBid) {
	        	case 11:
	        	case 12:
	        	case 13:
	        	case 14:
	        	case 15:
		            // Actions above 11 draw a pair, so the first card shifts 8 left to centre the
		            // pair.
		            deck.drawCard(graphics, cellX - (board.currentBid > 11 ? 8 : 0), cellY,
		           					board.trumpSuit, board.levelRank - board.rankOffset);
				if(board.currentBid > 11)
					deck.drawCard(graphics, cellX - (board.currentBid > 11 ? 8 : 0) + 17, cellY,
								   board.trumpSuit, board.levelRank - board.rankOffset);
	            break;
	       	case 16:
	       	case 17:
	       		if(board.currentBid == 16) {
					deck.drawCard(graphics, cellX - 8, cellY, 1, 13);
					deck.drawCard(graphics, cellX - 8 + 17, cellY, 1, 13);
				} else {
					deck.drawCard(graphics, cellX - 8, cellY, 0, 13);
					deck.drawCard(graphics, cellX - 8 + 17, cellY, 0, 13);
				}		
	       		break;
	        }
		}
        if(Board.layout == 1 && board.declarer > -1) {
        	int cellX = bidPositions[board.declarer] & 0xffff;
        	int cellY = (bidPositions[board.declarer] >> 16) & 0xffff;
		
	        switch(board.currentBid) {
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
				// Layout 1: bid 1 draws one level card at cellX, bids 2 to 5 two cards from cellX
				// - 7, bids 8 to 11 three cards from cellX - 14, 15 pixels apart.
				deck.drawCard(graphics, cellX - (board.currentBid > 1 ? 7 : 0) - (board.currentBid > 7 ? 7 : 0), cellY,
								   	   board.trumpSuit, board.levelRank - board.rankOffset);
				if(board.currentBid > 1)
					deck.drawCard(graphics, cellX - (board.currentBid > 1 ? 7 : 0) - (board.currentBid > 7 ? 7 : 0) + 15, cellY,
								   board.trumpSuit, board.levelRank - board.rankOffset);
				if(board.currentBid > 5)
					deck.drawCard(graphics, cellX - (board.currentBid > 1 ? 7 : 0) - (board.currentBid > 7 ? 7 : 0) + 30, cellY,
								   board.trumpSuit, board.levelRank - board.rankOffset);
	            break;
	        case 6:
	       	case 7:
	       	case 12:
	       	case 13:
	       		// Bids 7 and 13 draw suit-0 face-13 cards, three for 13; bids 6 and 12 draw suit-1
	       		// face-13 cards, three for 12.
	       		if(board.currentBid != 6 && board.currentBid != 12) {
					deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0), cellY, 0, 13);
					deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0) + 15, cellY, 0, 13);
					if(board.currentBid == 13)
						deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0) + 30, cellY, 0, 13);
	       		} else {
	       			deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0), cellY, 1, 13);
	       			deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0) + 15, cellY, 1, 13);
	       			if(board.currentBid == 12)
	       				deck.drawCard(graphics, cellX - 7 - (board.currentBid > 7 ? 7 : 0) + 30, cellY, 1, 13);
	       		}
	       		break;
	        }
		}
	}

	/**
	 * Dealing (state 5): each card takes three frames, the flying card drawn on frames 1 and 2,
	 * then it is dealt to the current seat.
	 */
	private void drawDealing(Graphics graphics) {
		drawBackground(graphics);

		drawHand(graphics);
		drawBidPanel(graphics);

		drawDeclaration(graphics);

		// Deal pile
		Resources.cardSheet.getImage(0);
		
		// The deal pile alternates between 3 and 2 copies each frame, which makes it pulse.
		int size = ((actionTimer & 1) == 0 ? 3 : 2);
		for(int i = 0; i < size; i++) {
			graphics.drawImage(Resources.cardSheet.image, 120, 185 - i * 3, 17);
		}
		
		// The flying card shows only while that seat still lacks cards.
		if(actionTimer > 0 && actionTimer <= 2 && board.columnCounts[currentPlayer] < board.columnLimit) 
        {
               graphics.drawImage(Resources.cardSheet.image, dealPoints[(currentPlayer << 1) + (actionTimer-1)] & 0xffff,
                                                        (dealPoints[(currentPlayer << 1) + (actionTimer-1)] >> 16), 20);
        }
		
		actionTimer++;
		// Once the flying card has been drawn at both of its points, one card is dealt to the
		// current column and the deal rotates to the next of the 4.
		// When a column would pass columnLimit it is clamped and the state moves to 6 instead.
		if(actionTimer > 2) 
        {
			board.columnCounts[currentPlayer]++;
			if(board.columnCounts[currentPlayer] > board.columnLimit) 
            {
				board.columnCounts[currentPlayer] = board.columnLimit;
				setPendingState(6, true);
				return;
			}
			board.dealCard(currentPlayer);
			
			// Computer seats may bid as each card arrives; seat 0 bids through the panel.
			if(currentPlayer != 0) {
				int seat = board.declarer;
				if (board.computerBid(currentPlayer))
				{
					onBid(seat, currentPlayer);
				}
			}
			actionTimer = 0;
			currentPlayer++;
			currentPlayer %= 4;
		}
	}

	/**
	 * Places the hand cursor arrow under or above the card at cursor, wrapping the cursor into
	 * range first.
	 */
	private void drawHandCursor(Graphics graphics) {
		if(cursor >= board.columnCounts[0])
			cursor = 0;
		if(cursor < 0)
			cursor = board.columnCounts[0] - 1;
		
		int rowSize = 14;
		// Rows hold at most 14 cards and are centred on the 240-pixel width: 5 cards give (240 -
		// 70) / 2 = 85.
		int cursorY = 310, cursorX = (240 - rowSize * (board.columnCounts[0] > rowSize ? rowSize : board.columnCounts[0]) >> 1) + cursor * rowSize - 3 + 4;
		if(board.columnCounts[0] > rowSize)
			if(board.columnCounts[0] > rowSize && board.columnCounts[0] <= rowSize << 1) {
				if(cursor >= board.columnCounts[0] - 14) {
					cursorX = 22 + (cursor - (board.columnCounts[0] - 14)) * 14 - 3 + 4;
					cursorY = 310;
				} else {
					cursorX = (240 - 14 * (board.columnCounts[0] - 14)>> 1) + cursor * 14 - 3 + 4;
					cursorY = 290;
				}
			} else if(board.columnCounts[0] > rowSize << 1){
				if(cursor >= board.columnCounts[0] - (rowSize << 1) && cursor < board.columnCounts[0] - rowSize) {
					cursorX = 22 + (cursor - (board.columnCounts[0] - (rowSize << 1))) * 14 - 3 + 4;
					cursorY = 290;
				} else if(cursor >= board.columnCounts[0] - rowSize) {
					cursorX = 22 + (cursor - (board.columnCounts[0] - rowSize)) * 14 - 3 + 4;
					cursorY = 310;
				} else {
					cursorX = (240 - 14 * (board.columnCounts[0] - (rowSize << 1)) >> 1) + cursor * 14 - 3 + 4;
					cursorY = 270;
				}
			}

		boolean topRow = false;
		// The cursor lies in the top row only when more than 14 cards exist and its index falls
		// before the last full rows. With 20 cards that is ceil(20/14) = 2 rows, and indices below
		// 20 - 14 = 6 count as the top row.
		if(board.columnCounts[0] > 14 && cursor < board.columnCounts[0] - 14 * (board.columnCounts[0] / 14 + (board.columnCounts[0] % 14 == 0 ? 0 : 1) - 1))
			topRow = true;
		int lift = 0;
		if(topRow && board.hands[0][cursor] < 0)
			lift = 5;
		// Top-row cursors use icon 3 drawn 32 pixels higher, lifted 5 more over a selected card;
		// others use icon 2.
		drawArrowIcon(cursorX - 2, cursorY - (topRow ? 32 : 0) - lift, topRow ? 3 : 2);
	}

	
	/**
	 * Lays the player's hand out in up to three centred rows of 14, at y 244, 264 and 284.
	 */
	private void drawHand(Graphics graphics) {
		int rowSize = GameBoard.visibleCount = 14;
		int rowWidth = rowSize * (board.columnCounts[0] > rowSize ? rowSize : board.columnCounts[0]);
		int sx = (240 - rowWidth >> 1) - 3;
		int bottomStart = 0, middleStart = 0, counted = 0;
		
		//Determine section points.
		for(int i = board.columnLimit + board.bottomCount - 1; i > 0; i--)
        {
			if(board.hands[0][i] != 0)
				counted++; 
			
			if(counted == rowSize)
				bottomStart = i; 
			if(counted == rowSize << 1) 
				middleStart = i; 
		}
		
		// rows is the row count, the ceiling of columnCounts[0] / 14.
		int rows = board.columnCounts[0] / rowSize + (board.columnCounts[0] % rowSize != 0 ? 1 : 0);
		if(rows <= 0) return;
		if(rows == 1) {
			// One row covers every slot from 0, and drawRange skips empty slots.
			drawRange(graphics, 0, board.columnLimit + board.bottomCount, sx, 284);
		} else if(rows == 2) {
			// The top row is centred on its own count: with 20 cards its 6 cards start at (240 -
			// 84) / 2 - 3 = 75.
			int topX = (240 - (rowSize * (board.columnCounts[0] - rowSize)) >> 1) - 3;
			drawRange(graphics, 0, bottomStart, topX, 264);
			drawRange(graphics, bottomStart, board.columnLimit + board.bottomCount, sx, 284);
		} else if(rows > 2) {
			int topX = (240 - (rowSize * (board.columnCounts[0] - (rowSize << 1))) >> 1) - 3;
			
			drawRange(graphics, 0, middleStart, topX, 244);
			drawRange(graphics, middleStart, bottomStart, sx, 264);
			drawRange(graphics, bottomStart, board.columnLimit + board.bottomCount, sx, 284);
		}
    }

	
	/**
	 * Draws the non-empty slots from begin to end - 1 left to right, 14 pixels apart, selected
	 * cards 5 pixels higher.
	 */
	private void drawRange(Graphics graphics, int begin, int end, int sx, int sy) {
        if(Board.layout == 1) {
	        for(int j = begin; j < end; j++) 
            {
	            if(board.hands[0][j] != 0) 
                {
	            	if(board.hands[0][j] < 0)
	            		deck.drawCard(graphics, sx, sy - 5, board.rawSuit(board.hands[0][j]),
	            						board.faceOf(board.hands[0][j]) - 1);
                    else
                    	deck.drawCard(graphics, sx, sy, board.rawSuit(board.hands[0][j]),
	            						board.faceOf(board.hands[0][j]) - 1);
                    sx += 14;
                }
	         }
        } else {
	        for(int j = begin; j < end; j++) 
	        {
	            if(board.hands[0][j] != 0) 
	            {
	            	// Layout 0 draws raw suits 4 and 5 as face 13 of suits 1 and 0 and highlights
	            	// the cursor card during selection and play.
	            	if(board.rawSuit(board.hands[0][j]) < 4) {
		            	if(board.hands[0][j] < 0)
		            		deck.drawCard(graphics, sx, sy - 5, board.rawSuit(board.hands[0][j]),
		            						board.faceOf(board.hands[0][j]) - 1);
	                    else
	                    	deck.drawCard(graphics, sx, sy, board.rawSuit(board.hands[0][j]),
		            						board.faceOf(board.hands[0][j]) - 1);
                        sx += 14;
	            	} else {
		            	switch(board.rawSuit(board.hands[0][j])) {
				            case 4:
				            	if(board.hands[0][j] < 0)
				            		deck.drawCard(graphics, sx, sy - 5, 1, 13);
			                    else
			                    	deck.drawCard(graphics, sx, sy, 1, 13);
			                    sx += 14;
				            	break;
				            case 5:
				            	if(board.hands[0][j] < 0)
				            		deck.drawCard(graphics, sx, sy - 5, 0, 13);
			                    else
			                    	deck.drawCard(graphics, sx, sy, 0, 13);
			                    sx += 14;
				            	break;
		            	}
	            	}
					if((state == 9 || state == 11) &&
						(cursor == j)) {
							// sx has already advanced, so sx - 14 is the card just drawn.
							fillTranslucentRect(sx-14, sy- (board.hands[0][j] < 0 ? 5 : 0),
										23,30,0xffff00,40);
							
					}
	            }
	        }
        }
    }

	
	/**
	 * Draws each seat's played cards at its own anchor.
	 */
	private void drawColumns(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			drawColumn(i, graphics, 0, 0);
		}
	}

	// Draw board column
	private void drawColumn(int column, Graphics graphics, int translateX, int translateY) {
		// Every column shows comboSize cards, the size of the current play.
		int  count = board.comboSize;
		if(count <= 0)
			return;

		int x = 0, y = 0;
		int perRow = (column & 1) == 0 ? 13 : 6;
		
		// Even columns wrap at 13 cards per row and odd columns at 6. The top row takes the
		// remainder and the rest are full.
		int rows = count / perRow + (count % perRow == 0 ? 0 : 1);
		
		int sx = columnPositions[column] & 0xffff;
		int sy = (columnPositions[column] >> 16) - (rows - 1) * 24;
			
		x = sx + translateX;
		y = sy + translateY; 
		
		int next = board.sequenceStart;
		
		for (int i = rows - 1; i >= 0; i--) {
			// With 8 cards in an odd column the top row draws 2 and the row below 6.
			int inRow = i == rows - 1 ? count - perRow * i : perRow;
			
			next = drawSequence(graphics, column, next, inRow, x, y, 15, true, true, false, 0);
			
			y += 24;
		}
	}

	
	/**
	 * Draws up to count cards starting from cursor start, whose low 4 bits hold a mask level and the
	 * upper bits hold one past the next bit to scan. Returns the cursor of the last card drawn, so
	 * the next call resumes past it, or -16 when the masks run out first.
	 */
	private int drawSequence(Graphics graphics, int column, int start, int count, int x, int y, int dx, boolean centered, boolean shown, boolean reverse, int yspacing) {
		int x0 = x;
		int y0 = y;
		
		if (Board.layout == 1) {
			if (centered) {
				// Centring subtracts half the row width: 6 cards 15 apart start 45 pixels left of
				// x.
				x0 -= (count * dx) >> 1;
			}
			
			int drawn = 0;
			
			// Layout 1 scans levels 4 down to 0 and bits high to low; a resumed cursor starts at
			// its own level and bit, other levels at bit 60 (level 4) or 39.
			for (int l = 4; l >= 0; l--) {
				if (l > (start & 0xf)) {
					continue;
				}
				int minBit = (l == (start & 0xf)) ? (start >> 4) :
							(l == 4) ? 60 : 39;
				for (int bit = minBit - 1; bit >= 0; bit--) {
					long mask = shown ? board.shownMask(column, l) : board.fullMask(column, l);
					
					// Check if bit is set
					if ((mask >> bit & 1) > 0) {
						// Bits below 39 are face bit / 3 of the level's suit (the trump suit at
						// level 4); 39 to 50 level cards of suit (bit - 39) / 3; 51 to 53 the
						// trump level card; 54 to 56 suit 1 and 57 to 59 suit 0 at face 13.
						if (bit >= 0 && bit < 39) {
							deck.drawCard(graphics, x0, y0,
									l == 4 ? board.trumpSuit : l, bit / 3);
						} else if (bit >= 57 && bit < 60) {
							deck.drawCard(graphics, x0, y0, 0, 13);
						} else if (bit >= 54 && bit < 57) {
							deck.drawCard(graphics, x0, y0, 1, 13);
						} else if (bit >= 51 && bit < 54) {
							deck.drawCard(graphics, x0, y0, board.trumpSuit, board.levelRank - board.rankOffset);
						} else if (bit >= 39 && bit < 51) {
							deck.drawCard(graphics, x0, y0, (bit - 39) / 3, board.levelRank - board.rankOffset);
						}
						x0 += dx;
						drawn++;
						
						if (drawn < count)
							continue;
						
						// The returned cursor resumes at the same level, below this bit.
						return l + (bit << 4);
					}	
				}
			}
		} else {
			if (centered) {
				x0 -= (count * dx) >> 1;
			}
			
			int drawn = 0;
			
			// Layout 0 scans groups 0 to 5 in suitOrder, group 1 standing for the trump suit and
			// skipped with no trump; the trump suit is not scanned again in its own group.
			for (int l = 0; l < 6; l++) {
				if (l < (start & 0xf)) {
					continue;
				}
				
				int suit = suitOrder[l];

				if (l == 1) {
					if (board.trumpSuit == -1) {
						continue;
					}
					suit = board.trumpSuit;
				} else if (suit == board.trumpSuit) {
					continue;
				}

				// Other groups start at bit 26; plain suits use face bit / 2.
				int minBit = (l == (start & 0xf)) ? (start >> 4) : 26;

				for (int bit = minBit - 1; bit >= 0; bit--) {
					long mask = shown ? board.shownMask(column, suit) : board.fullMask(column, suit);

					if ((mask >> bit & 1) > 0) {
						// Group suit 4 holds special cards: bits 0 to 7 face 0 of suit bit / 2, 8
						// and 9 face 0 of trump, 10 to 17 level cards of suit (bit - 10) / 2, 18
						// and 19 the trump level card, 20 and 21 suit 1 face 13, 22 and 23 suit 0
						// face 13.
						if (suit == 4) {
							if (bit >= 10 && bit < 18) {
								deck.drawCard(graphics, x0, y0, (bit - 10) / 2, board.levelRank - board.rankOffset);
							} else if (bit >= 0 && bit < 8) {
								deck.drawCard(graphics, x0, y0, (bit) / 2, 0);
							} else if(bit >= 8 && bit < 10) {
								deck.drawCard(graphics, x0,y0, board.trumpSuit, 0);
							} else if (bit >= 18 && bit < 20) {
								deck.drawCard(graphics, x0,y0, board.trumpSuit, board.levelRank - board.rankOffset);
							} else if (bit >= 20 && bit < 22) {
								deck.drawCard(graphics, x0,y0, 1, 13);
							} else if (bit >= 22 && bit < 24) {
								deck.drawCard(graphics, x0,y0, 0, 13);
							}
						}
						else
							deck.drawCard(graphics, x0, y0, suit, bit / 2);
						x0 += dx;
						drawn++;

						// In reverse mode the row wraps back to x and moves down yspacing once
						// half the requested cards are drawn.
						if (reverse) {
							if (drawn == (count / 2)) {
								x0 = x;
								y0 += yspacing;
							}
						}

						if (drawn < count) {
							continue;
						}

						return l + (bit << 4);
					}
				}
			}
		}
		// -16 decodes as level 0 with bit -1.
		return -16;
	}

    // Game board screen: the in-game menu, the round and result screens, the effect overlay,
    // and the turn logic that follows a round.
    private void drawMenu(Graphics gfx) {
        // In-game menu: four entries from UI image 19, arrows beside the highlighted one; entry 3
        // asks for a return to the main menu.
        int w = 150;
        int h = 160;

        drawPanelFrame(gfx, 120 - w / 2, 160 - h / 2, w, h);

        int i;
        for(i = 0; i < 4; ++i) {
            GameHost.drawSprite(Resources.uiSheet.getImage(19), 120, 113 + i * 25, 0, i * 19, 90, 19, 17);
        }

        drawSideArrow(gfx, 65 + this.blinkFrame, 113 + this.menuIndex * 25 + 1, 17, 1);
        drawSideArrow(gfx, 175 - this.blinkFrame, 113 + this.menuIndex * 25 + 1, 17, 0);

        ++this.blinkFrame;
        this.blinkFrame %= 2;
        if (!Dialogs.isActive()) {
            // An accepted dialog here is the return-to-menu question: mode 1 saves the match, then
            // the table is dropped and the host goes to state 20.
            if (Dialogs.isAccepted()) {
                Dialogs.dismiss();
                if (this.host.mode == 1) {
                    this.saveMatch();
                }

                this.releaseTable();
                GameHost.setState(20);
            }

            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameHost.playSound("press");

                    // A menuFromBottom value of 1 sends the player back to state 9 without its setup.
                    // Otherwise the menu moves on to state 11.
                    if (this.menuFromBottom == 1) {
                        this.setPendingState(9, false);
                        return;
                    }

                    this.setPendingState(11, true);
                    return;
                case -6:
                case -5:
                case 53:
                    GameHost.playSound("press");

                    // Entry 0 resumes like the back key, 1 opens options (27), 2 opens help (50).
                    switch (this.menuIndex) {
                        case 0:
                            if (this.menuFromBottom == 1) {
                                this.setPendingState(9, false);
                                return;
                            }

                            this.setPendingState(11, true);
                            return;
                        case 1:
                            this.setPendingState(27, true);
                            return;
                        case 2:
                            this.setPendingState(50, true);
                            return;
                        case 3:
                            // The dialog's answer is handled on a later frame through isAccepted
                            // above.
                            Dialogs.showConfirm("是否返回主菜单？", "是", "否");
                        default:
                            return;
                    }
                case -2:
                // '8' and '2' are the same codes, 56 and 50, used by the other screens.
                case '8':
                    if (Config.clickEnabled) {
                        GameHost.playSound("bubble");
                    }

                    ++this.menuIndex;
                    if (this.menuIndex > 3) {
                        this.menuIndex = 0;
                    }
                    break;
                case -1:
                case '2':
                    if (Config.clickEnabled) {
                        GameHost.playSound("bubble");
                    }

                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Whether the even seats' team won: the dealer's team wins with points below twice pointUnit.
     * With pointUnit 40, 90 points and dealer 1 the result is true.
     */
    private boolean checkWin() {
        if (this.actionPending) {
            System.out.println("directWin");
            return true;
        } else {
            boolean firstWin;
            if (this.board.points >= this.board.pointUnit << 1) {
                firstWin = (this.board.dealer & 1) == 0;
            } else {
                firstWin = (this.board.dealer & 1) != 0;
            }

            return !firstWin;
        }
    }

    /**
     * Result phase (13) over successive frames: kitty reveal, adding kitty points, reward, then
     * the continue prompt.
     */
    private void drawResult(Graphics g) {
        int y = 70;
        drawPanelFrame(g, 45, 70, 150, 180);
        int flipFrame = 0;
        if (!this.winItemUsed) {
            // flipFrame picks card sheet image max(0, actionTimer - 10), so frames 11 and 12 draw
            // the backs with images 1 and 2.
            flipFrame = Math.max(0, this.actionTimer - 10);
        }

        Resources.cardSheet.getImage(flipFrame);
        y += 13;
        if (this.actionTimer < 13 && !this.winItemUsed || this.winItemUsed) {
            for(int i = 0; i < this.board.bottomCount; ++i) {
                g.drawImage(Resources.cardSheet.image, 67 + i % 4 * 28 + 11, 83 + i / 4 * 35, 17);
            }
        }

        // Frame 13 draws the kitty face up; with 8 cards that is two rows of four, 35 pixels
        // apart.
        if (this.actionTimer == 13 && !this.winItemUsed) {
            drawSequence(g, 4, this.board.sequenceStart, this.board.bottomCount, 66, 83, 28, false, true, true, 35);
        }

        y += 70;
        ++this.actionTimer;
        if (this.actionTimer > 13) {
            this.actionTimer = 13;
            ++this.stepTimer;
            if (this.stepTimer == 10) {
                int kittyPoints = 0;
                // Kitty points count only when the last trick went to the non-dealer team.
                if ((this.board.dealer & 1) != (this.currentPlayer & 1)) {
                    kittyPoints = this.board.countPoints(this.currentPlayer, false, 2);
                }

                this.basePoints = this.board.points;
                this.addend = kittyPoints;
            }

            if (this.stepTimer > 10) {
                g.setColor(1446028);
                g.drawString("" + this.basePoints + " + " + this.addend + " = " + (this.basePoints + this.addend), 120, y, 17);
                if (this.stepTimer == 11) {
                    // Guarded by stepTimer == 11 so the addend is added to the points exactly once,
                    // even though this runs on every frame.
                    this.board.points += this.addend;
                }
            }
        }

        // The result screen is driven by frames. actionTimer counts up to 13 while the kitty is
        // revealed, then stepTimer counts the frames of each later step: 10 records the sum, 11
        // applies it, 30 pays the reward, and past 31 (21 outside mode 1) a key press is accepted.
        int score;
        if (this.host.mode == 1) {
            if (this.stepTimer > 20) {
                y += Game.lineHeight;
                g.drawString("获得奖励", 120, y, 17);
            }

            if (this.stepTimer == 30) {
                // The dealer's team held: 0 points gives 3 levels, under pointUnit 2, otherwise 1;
                // else the other team gains one level per pointUnit above twice pointUnit, so 40
                // and 130 give -1.
                if (this.board.points < this.board.pointUnit << 1) {
                    if (this.board.points == 0) {
                        score = 3;
                    } else if (this.board.points < this.board.pointUnit) {
                        score = 2;
                    } else {
                        score = 1;
                    }
                } else {
                    score = -((this.board.points - (this.board.pointUnit << 1)) / this.board.pointUnit);
                }

                // The sign flips for an odd dealer, so positive favours the even team.
                if ((this.board.dealer & 1) != 0) {
                    score = -score;
                }

                this.levelChange = score;
                if (this.host.mode == 1) {
                    if (this.checkWin()) {
                        if (this.actionPending) {
                            score = this.actionLevel;
                        } else {
                            score = this.levelChange;
                        }

                        // The reward level is at least 1.
                        int level = Math.abs(score);
                        if (level == 0) {
                            level = 1;
                        }

                        // The reward scales with the stake of the current room
                        switch (this.roomIndex) {
                            // Level 2 pays 4 in room 0, 40 in room 1, 400 in room 2 and 2000 in
                            // room 3.
                            case 0:
                                score = level * 20 / 10;
                                break;
                            case 1:
                                score = level * 20;
                                break;
                            case 2:
                                score = level * 20 * 10;
                                break;
                            case 3:
                                score = level * 20 * 50;
                                break;
                            default:
                                score = 0;
                        }

                        // A learned third skill (the passive one) of seat 0 doubles the reward. This
                        // is applied after the room scaling.
                        if (this.seats[0].getSkills()[2].isEnabled()) {
                            score *= 2;
                        }

                        this.reward = score;
                        this.gold += this.reward;
                        this.saveIngot();
                        Game.commit();
                    } else {
                        this.reward = 0;
                    }
                } else {
                    this.reward = 0;
                }
            }

            if (this.stepTimer > 30) {
                y += Game.lineHeight;
                g.setColor(16711680);
                g.drawString(this.reward == 0 ? "无" : this.reward + "元宝", 120, y, 17);
            }
        }

        // The prompt and key wait start after step 31 in mode 1 and after 21 otherwise.
        if (this.stepTimer > (this.host.mode == 1 ? 31 : 21)) {
            Image image;
            if ((image = Resources.uiSheet.getImage(14)) != null) {
                int sw = image.getWidth() / 2;
                int sh = image.getHeight();
                Primitives.drawClip(image, 120, 237, this.promptFrame / 2 * sw, 0, sw, sh, 33);
                ++this.promptFrame;
                this.promptFrame %= 4;
            }

            // Continuing resets the timers; a win in mode 1 goes to the chests (41), anything else
            // to the outcome screen (40).
            if (Game.keyCode == 53 || Game.keyCode == -5) {
                this.actionTimer = 0;
                this.stepTimer = 0;
                if (this.actionPending) {
                    this.won = true;
                } else {
                    this.won = this.checkWin();
                }

                if (this.host.mode == 1 && this.won) {
                    this.setPendingState(41, true);
                } else {
                    this.setPendingState(40, true);
                }
            }

        }
    }

    /**
     * Three-frame sparkle: effect images 2 to 4, shifted one pixel right on frames 1 and 2.
     */
    private static void drawSparkle(Graphics g, int x, int y, int step) {
        int frame = step % 3;
        Resources.effSheet.getImage(frame + 2);
        g.drawImage(Resources.effSheet.image, x + (frame > 0 ? 1 : 0), y, 33);
    }

    // Stages 0-3 draw a single frame; later stages scatter two kinds of sparks around (x, y).
    private static void drawBurst(Graphics g, int x, int y, int stage) {
        if (stage <= 3) {
            g.drawImage(Resources.effSheet.getImage(stage + 11), x, y - (stage == 3 ? 9 : 0), 33);
            return;
        }
        switch (stage) {
            case 4:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 53, y - 71, 20);
                g.drawImage(Resources.effSheet.image, x - 37, y - 63, 20);
                g.drawImage(Resources.effSheet.image, x - 60, y - 30, 20);
                g.drawImage(Resources.effSheet.image, x + 39, y - 37, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x - 78, y - 38, 20);
                g.drawImage(Resources.effSheet.image, x + 18, y - 42, 20);
                g.drawImage(Resources.effSheet.image, x + 33, y - 74, 20);
                g.drawImage(Resources.effSheet.image, x + 60, y - 53, 20);
                return;
            case 5:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 66, y - 53, 20);
                g.drawImage(Resources.effSheet.image, x - 34, y - 68, 20);
                g.drawImage(Resources.effSheet.image, x - 60, y - 11, 20);
                g.drawImage(Resources.effSheet.image, x + 20, y - 12, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x - 46, y - 27, 20);
                g.drawImage(Resources.effSheet.image, x + 14, y - 53, 20);
                g.drawImage(Resources.effSheet.image, x + 40, y - 28, 20);
                g.drawImage(Resources.effSheet.image, x + 48, y - 18, 20);
                return;
            case 6:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 27, y - 35, 20);
                g.drawImage(Resources.effSheet.image, x - 73, y - 12, 20);
                g.drawImage(Resources.effSheet.image, x - 34, y + 14, 20);
                g.drawImage(Resources.effSheet.image, x + 41, y + 11, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x - 34, y - 10, 20);
                g.drawImage(Resources.effSheet.image, x + 20, y - 1, 20);
                g.drawImage(Resources.effSheet.image, x + 32, y - 25, 20);
                g.drawImage(Resources.effSheet.image, x + 20, y + 26, 20);
                return;
            case 7:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 22, y - 2, 20);
                g.drawImage(Resources.effSheet.image, x - 45, y + 11, 20);
                g.drawImage(Resources.effSheet.image, x + 44, y + 34, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x - 21, y + 35, 20);
                g.drawImage(Resources.effSheet.image, x + 14, y - 2, 20);
                g.drawImage(Resources.effSheet.image, x + 8, y + 26, 20);
                return;
            case 8:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 15, y + 19, 20);
                g.drawImage(Resources.effSheet.image, x + 14, y + 40, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x - 37, y + 40, 20);
                g.drawImage(Resources.effSheet.image, x + 37, y + 33, 20);
                return;
            case 9:
                Resources.effSheet.getImage(15);
                g.drawImage(Resources.effSheet.image, x - 28, y + 55, 20);
                Resources.effSheet.getImage(16);
                g.drawImage(Resources.effSheet.image, x + 8, y + 50, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Trick end (state 12): columns hold for 10 frames, slide into the centre over the next three,
     * then a score icon flies up.
     */
    private void drawTrickEnd(Graphics gfx) {
        this.drawBackground(gfx);
        this.drawHand(gfx);
        int i;
        if (this.animTimer > 10) {
            // Slide the played cards towards the centre over three frames
            if (3 - (this.animTimer - 10) >= 0) {
                for(i = 0; i < 4; ++i) {
                    // Each column moves a third of the way per frame: at animTimer 12 it is two
                    // thirds of the way from its anchor to (120, 190).
                    int dx = (120 - (this.columnPositions[i] & 0xffff)) * (this.animTimer - 10) / 3;
                    int dy = (190 - (this.columnPositions[i] >> 16)) * (this.animTimer - 10) / 3;
                    this.drawColumn(i, gfx, dx, dy);
                }
            }
        } else {
            this.drawColumns(gfx);
        }

        if (this.animTimer > 13) {
            int dropWait = 3;
            int dropRise = 10;
            int dropTimer = 10;
            // From frame 14 the icon moves 96 right and 170 up over 10 frames: at animTimer 18 it
            // is at (168, 105).
            int x = 120 + 96 * (this.animTimer - dropTimer - dropWait) / dropRise;
            int y = 190 + -170 * (this.animTimer - dropTimer - dropWait) / dropRise;
            int frame = this.animTimer % 3;
            Resources.uiSheet.getImage(frame + 43);
            gfx.drawImage(Resources.uiSheet.image, this.bounceOffsets[frame << 1] + x, this.bounceOffsets[(frame << 1) + 1] + y, 3);
        }

        ++this.animTimer;
        // A nonzero trickPoints adds 10 frames before the trick is played.
        if (this.animTimer > 13 + (this.trickPoints == 0 ? 0 : 10)) {
            // takeTrick hands the trick to the winner.
            this.board.takeTrick(this.currentPlayer, true);
            if (this.board.columnCounts[this.currentPlayer] <= 0) {
                this.trickIndex = 0;
                // Last trick: if the dealer's team won it the result follows at once (16);
                // otherwise animation 0 plays first.
                if ((this.currentPlayer & 1) == (this.board.dealer & 1)) {
                    this.setPendingState(16, true);
                } else {
                    this.beginTransition(0, 16);
                }

                return;
            } else {
                // Every column's cards are kept as masks for the * view. The hands are then
                // re-sorted for the next trick.
                this.handMasks = this.board.handMasks();
                for(i = 0; i < 4; ++i) {
                    this.board.sortHand(i);
                }

                this.setPendingState(11, true);
            }
        }
    }

    /**
     * Draws the table: room background, seats in layers, dealer marker, ingots, trump and level
     * icons, corner effect and points.
     */
    private void drawBackground(Graphics g) {
        fillBackground(g, 11777265);
        g.drawImage(Resources.bgSheet.getImage(this.roomIndex), this.bgShakeX, this.bgShakeY, 20);
        this.seats[2].drawFront(120 + this.seatShakeX, 152 + this.seatShakeY, (byte) 1);
        this.seats[1].drawBack(240 + this.seatShakeX, 207 + this.seatShakeY, (byte) 2);
        this.seats[3].drawBack(-7 + this.seatShakeX, 207 + this.seatShakeY, (byte) 0);
        g.drawImage(Resources.bgSheet.getImage(12 + this.roomIndex), 0, 320, 36);
        this.seats[1].drawFront(240 + this.seatShakeX, 207 + this.seatShakeY, (byte) 2);
        this.seats[3].drawFront(-7 + this.seatShakeX, 207 + this.seatShakeY, (byte) 0);
        // The dealer marker is hidden while dealing or bidding and on the menu, options and help
        // screens.
        if (this.state != 5 && this.state != 7 && this.state != 18 && this.state != 27 && this.state != 50 && this.board.dealer != -1) {
            g.drawImage(Resources.uiSheet.getImage(59), this.dealerMarks[this.board.dealer << 1], this.dealerMarks[(this.board.dealer << 1) + 1], 20);
        }

        if (this.host.mode == 1) {
            g.drawImage(Resources.uiSheet.getImage(25), 26, 3, 17);
            drawNumber(g, Resources.uiSheet.getImage(30), 7, this.gold, 26, 20, 17);
        }

        g.drawImage(Resources.uiSheet.getImage(56), 210, 1, 17);
        int suit = this.board.trumpSuit;
        // The trump icon shows only for suits 0 to 3, 7 pixels each in deck image 7.
        if (suit >= 0 && suit <= 3) {
            Game.drawRegion(this.deck.assets.getImage(7), 193, 8, suit * 7, 0, 7, 8);
        }

        int rank = this.board.levelRank - this.board.rankOffset;
        // Suits 1 and 3 draw the level digit in the tinted variant
        boolean tinted = this.board.trumpSuit != 0 && this.board.trumpSuit != 2;
        // The level digit is row rank << 3 of deck image 8, 8 pixels per row.
        Game.drawRegion(this.deck.assets.getImage(8, (byte) (tinted ? 4 : -1), 100), 221 + 2, 8, 0, rank << 3, 6, 8);

        int effectX;
        if (this.effectActive) {
            effectX = 0;
            int effectY = 0;
            switch (this.effectType) {
                case 0:
                    effectX = 196;
                    effectY = 11;
                    break;
                case 1:
                    effectX = 224;
                    effectY = 10;
                    break;
                case 2:
                    effectX = 210;
                    effectY = 27;
                    break;
            }

            // effectFrames has four entries, so the 8 frames run through it twice.
            int frame = GameHost.effectFrames[this.effectFrame % 4];
            g.drawImage(Resources.uiSheet.getImage(frame + 53), effectX, effectY, 3);
            ++this.effectFrame;
            if (this.effectFrame > 7) {
                this.effectFrame = 0;
                this.effectActive = false;
            }
        }

        drawNumber(g, Resources.uiSheet.getImage(29), 5, this.board.points, 210, 23, 17);
    }

    /**
     * Starts the corner icon animation of the given type from frame 0.
     */
    private void startEffect(int id) {
        this.effectType = id;
        this.effectActive = true;
        this.effectFrame = 0;
    }

    /**
     * Settles the round: clears trump, moves the dealer and adds levels, wraps levels in mode 1,
     * and sets the new level rank.
     */
    private void endRound() {
        this.board.trumpSuit = -1;
        if (this.actionPending) {
            // Direct action: an even dealer's team gains one level and the deal passes to the
            // partner; an odd dealer passes to the next seat.
            if ((this.board.dealer & 1) == 0) {
                this.board.teamLevels[this.board.dealer & 1]++;
                this.board.dealer += 2;
                this.board.dealer %= 4;
            } else {
                this.board.dealer++;
                this.board.dealer %= 4;
            }
        } else if (this.board.points >= this.board.pointUnit << 1) {
            // The non-dealer team reached twice pointUnit: the deal passes to the next seat and
            // that team gains a level per pointUnit beyond, so 40 and 130 give 1.
            this.board.dealer++;
            this.board.dealer %= 4;
            this.board.teamLevels[this.board.dealer & 1] += (this.board.points - (this.board.pointUnit << 1)) / this.board.pointUnit;
        } else {
            // The dealer's team held: the deal passes to the partner and the team gains 1, 2 or 3
            // levels as points fall below pointUnit and to 0.
            this.board.dealer += 2;
            this.board.dealer %= 4;
            if (this.board.points >= this.board.pointUnit) {
                this.board.teamLevels[this.board.dealer & 1]++;
            } else if (this.board.points > 0) {
                this.board.teamLevels[this.board.dealer & 1] += 2;
            } else {
                this.board.teamLevels[this.board.dealer & 1] += 3;
            }
        }

        // Levels run 0..12. In mode 1 each pass beyond 12 takes off 13 and adds 1 back, so 14
        // becomes 2, and streak counts one lap: +1 for the even team, -1 for the odd team.
        // Other modes leave the level above 12.
        if (this.board.teamLevels[this.board.dealer & 1] > 12) {
            switch (this.host.mode) {
                case 1:
                    // Wrap levels past the top, counting each lap in streak
                    while(this.board.teamLevels[this.board.dealer & 1] > 12) {
                        this.streak += (this.board.dealer & 1) == 0 ? 1 : -1;
                        this.board.teamLevels[this.board.dealer & 1] -= 13;
                        this.board.teamLevels[this.board.dealer & 1]++;
                    }
                    break;
                default:
                    break;
            }
        }

        // board.levelRank is always derived from the dealer team's level, so it must be set after the
        // dealer and teamLevels above have settled.
        this.board.levelRank = this.board.teamLevels[this.board.dealer & 1] + this.board.rankOffset;
        this.board.points = 0;
    }

    /**
     * Only players 1 to 3 are stored, at index player - 1. A negative value changes nothing.
     * Otherwise the value 257 marks expressionTimers with -1, and any other value with 0.
     */
    private void setExpression(int player, int value) {
        if (player >= 1 && player <= 3) {
            --player;
            if (value > -1) {
                if (value == 257) {
                    this.expressionTimers[player] = -1;
                } else {
                    this.expressionTimers[player] = 0;
                }

            }
        }
    }

   /**
    * Shows text in a computer seat's bubble, replacing '@' with a label built from kind and the
    * table, then splits it into colour runs and lines.
    */
   private void showBubble(int seat, String text, int kind) {
      if(!GameHost.chatEnabled) {
         return;
      }
      if(text != null && GameHost.chatEnabled) {
         if(seat < 1 || seat > 3) {
            return;
         }

         --seat;
         // Only one bubble is shown at a time, since they share bubbleText.
         for(int i = 0; i < 3; ++i) {
            this.hideBubble(i + 1);
         }

         this.chatTimer = 0;
         this.bubbleState[seat] = 1;
         this.bubbleText = text;
         String label = "";
         if(Board.textMode == 0) {
            select:
            switch(kind) {
            // Kind 0 labels the trump suit.
            case 0:
               switch(this.board.trumpSuit) {
               case -1:
                  label = "\u65e0\u4e3b";
                  break;
               case 0:
                  label = "\u65b9\u7247";
                  break;
               case 1:
                  label = "\u6885\u82b1";
                  break;
               case 2:
                  label = "\u7ea2\u6843";
                  break;
               case 3:
                  label = "\u9ed1\u6843";
                  break;
               default:
                  break;
               }
               break;
            // Kind 1 with trickIndex 0 labels the leader's play; otherwise it labels the current
            // seat's play.
            case 1:
               if(this.trickIndex == 0) {
                  String leadLabel;
                  // currentPlayer - trickIndex + 4, mod 4, is the seat that led the trick; +4
                  // keeps the operand non-negative, e.g. player 1 with 3 played gives (1-3+4)%4 =
                  // 2.
                  switch(this.playTypes[(this.currentPlayer - this.trickIndex + 4) % 4]) {
                  case 1:
                     int suit = this.board.leadSuit;
                     String suitLabel = "";
                     switch(suit) {
                     case -1:
                     case 4:
                        suitLabel = "\u8c03\u4e3b\uff01";
                        break;
                     case 0:
                        suitLabel = "\u65b9\u7247\uff01";
                        break;
                     case 1:
                        suitLabel = "\u6885\u82b1\uff01";
                        break;
                     case 2:
                        suitLabel = "\u7ea2\u6843\uff01";
                        break;
                     case 3:
                        suitLabel = "\u9ed1\u6843\uff01";
                        break;
                     default:
                        break;
                     }
                     if(suit == this.board.trumpSuit) {
                        suitLabel = "\u8c03\u4e3b\uff01";
                     }
                     leadLabel = suitLabel;
                     break;
                  case 2:
                  case 3:
                     leadLabel = "\u7529\u724c\uff01";
                     break;
                  case 4:
                     label = this.board.comboSize > 2?"\u62d6\u62c9\u673a\uff01":"\u5bf9\u5b50\uff01";
                     break select;
                  case 11:
                     leadLabel = "\u8c03\u4e3b\uff01";
                     break;
                  case 14:
                     leadLabel = this.board.comboSize > 2?"\u4e3b\u62d6\uff01":"\u4e3b\u5bf9\uff01";
                     break;
                  default:
                     break select;
                  }

                  label = leadLabel;
                  break;
               }

               switch(this.playTypes[this.currentPlayer]) {
               case -1:
                  label = "\u968f\u724c\uff01";
                  break;
               case 1:
                  label = "\u8ddf\u4f60\uff01";
                  break;
               case 2:
               case 3:
                  label = "\u968f\u5566\uff01";
                  break;
               case 4:
                  label = this.board.comboSize > 2?"\u62d6\u62c9\u673a\uff01":"\u5bf9\u5b50\uff01";
                  break;
               case 11:
                  label = this.board.leadSuit != -1?"\u4e3b\u6740\uff01":"\u8ddf\u4f60\uff01";
                  break;
               case 14:
                  label = this.board.leadSuit != -1?"\u4e3b\u6740\uff01":"\u8ddf\u4f60\uff01";
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }

         if(this.bubbleText == "@" && label == "") {
            this.hideBubble(seat + 1);
            return;
         }

         // A non-empty label is wrapped in separators so it is drawn in the second colour.
         if(label != "") {
            label = '|' + label + '|';
         }

         this.bubbleText = replace(this.bubbleText, "@", label);
         this.separator = "|";
         this.colorBreaks = this.extractColorBreaks();
         // Lines wrap at 115 pixels; the result holds the line count and each line's length.
         this.lineLengths = Menu.wrapLines(this.bubbleText, 115, 6);
         this.bubbleStage[seat] = 0;
      }
   }

   /**
    * Seats are 1 to 3; other values are ignored.
    */
   private void hideBubble(int seat) {
      if(seat >= 1 && seat <= 3) {
         --seat;
         this.bubbleState[seat] = -1;
         this.bubbleStage[seat] = 0;
      }
   }

   /**
    * After 160 frames with no bubble shown, a random computer seat changes mood and says an idle
    * line.
    */
   private void updateIdleChat() {
      if(!GameHost.chatEnabled) {
         return;
      } else {
         ++this.chatTimer;
         if(this.chatTimer >= 160 && this.bubbleState[1] == -1 && this.bubbleState[2] == -1 && this.bubbleState[0] == -1) {
            if(Game.random(0, 1000) < 1000) {
               int seat = Game.random(1, 3);
               this.seats[seat].setMood((byte)(Game.random(0, 1) == 0?1:2));
               this.showBubble(seat, this.pickLine(0, seat), 0);
            }
         }

      }
   }

   /**
    * Picks a line: kinds 0, 5, 6, 8 and 9 come from the seat's own lines (8 and 9 also set a
    * mood), the others from ChatText; unknown kinds return null.
    */
   private String pickLine(int kind, int seat) {
      String line = null;
      switch(kind) {
      case 0:
         line = this.seats[seat].getLine((byte)1);
         break;
      case 1:
         // Kind 1 uses an extra line when Game.random(0, 10) is below 2, otherwise a bid line
         // chosen by who declared.
         if(Game.random(0, 10) < 2) {
            line = ChatText.extras[Game.random(0, ChatText.extras.length - 1)];
         } else if(this.board.declarer == -1) {
            line = ChatText.lines[Game.random(2, 5)];
         } else if(this.board.declarer == seat) {
            line = ChatText.lines[Game.random(2, 3)];
         } else {
            line = ChatText.lines[Game.random(4, 5)];
         }
         break;
      case 2:
         line = ChatText.lines[6];
         break;
      case 3:
         line = ChatText.lines[8];
         break;
      case 4:
         line = ChatText.lines[7];
         break;
      case 5:
         line = this.seats[seat].getLine((byte)5);
         break;
      case 6:
         if(Game.random(0, 5) < 3) {
            line = this.seats[seat].getLine((byte)3);
         } else {
            line = this.seats[seat].getLine((byte)4);
         }
         break;
      case 7:
         line = ChatText.lines[Game.random(9, 10)];
         break;
      case 8:
         this.seats[seat].setMood((byte)5);
         line = this.seats[seat].getLine((byte)5);
         break;
      case 9:
         this.seats[seat].setMood((byte)4);
         line = this.seats[seat].getLine((byte)4);
         break;
      default:
         break;
      }

      return line;
   }

   private void paintBubbles(Graphics g) {
      if(!GameHost.chatEnabled) {
         return;
      } else {
         // Bubbles are drawn for each shown seat; all share the one bubbleText.
         for(int seat = 0; seat < 3; ++seat) {
            if(this.bubbleState[seat] > -1) {
               int stage = this.bubbleStage[seat];
               int index = seat + 1;
               int[] origin;
               if(index >= 1 && index <= 3) {
                  --index;
                  int width = 120;
                  int x = this.bubbleAnchors[index] >> 16;
                  int y = this.bubbleAnchors[index] & 0xffff;
                  // Height is 22 pixels per line plus 4; one-line text is sized to its width plus
                  // 8.
                  int height = this.lineLengths[0] * 22 + 4;
                  if(this.lineLengths[0] == 1) {
                     width = Game.font.stringWidth(this.bubbleText) + 8;
                  }

                  // Seat 1's bubble extends left of its anchor.
                  if(index == 0) {
                     x -= width;
                  }

                  // Half-grown bubble while it pops up.
                  if(stage == 1) {
                     width /= 2;
                     height /= 2;
                     x += width;
                     y += height;
                  }

                  // Translucent body in three rectangles, a two-colour outline, and corner pieces
                  // from UI image 16.
                  if(stage > 0) {
                     fillTranslucentRect(x, y + 9, width, height - 18, 16777215, 75);
                     fillTranslucentRect(x + 9, y, width - 18, 9, 16777215, 75);
                     fillTranslucentRect(x + 9, y + height - 9, width - 18, 9, 16777215, 75);
                     g.setColor(0);
                     g.drawLine(x, y + 8, x, y + height - 8);
                     g.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
                     g.drawLine(x + 8, y, x + width - 8, y);
                     g.drawLine(x + 8, y + height - 1, x + width - 8, y + height - 1);
                     g.setColor(9226751);
                     g.drawLine(x + 1, y + 8, x + 1, y + height - 8);
                     g.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
                     g.drawLine(x + 8, y + 1, x + width - 8, y + 1);
                     g.drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
                     Resources.uiSheet.getImage(16, (byte)-1, 75);
                     Game.drawRegion(Resources.uiSheet.image, x, y, 0, 0, 9, 9);
                     Game.drawRegion(Resources.uiSheet.image, x, y + height - 9, 0, 9, 9, 9);
                     Game.drawRegion(Resources.uiSheet.image, x + width - 9, y, 9, 0, 9, 9);
                     Game.drawRegion(Resources.uiSheet.image, x + width - 9, y + height - 9, 9, 9, 9, 9);
                  }

                  // Tail image per seat: 17 mirrored for seat 1, 18 for seat 2, 17 for seat 3.
                  switch(index) {
                  case 0:
                     Resources.uiSheet.getImage(17, (byte)-1, 75);
                     Game.drawImageMirror(Resources.uiSheet.image, x + width - 5 - 12, y + height - 2, 20);
                     break;
                  case 1:
                     Resources.uiSheet.getImage(18, (byte)-1, 75);
                     g.drawImage(Resources.uiSheet.image, x + 5, y + height - 2, 20);
                     break;
                  case 2:
                     Resources.uiSheet.getImage(17, (byte)-1, 75);
                     g.drawImage(Resources.uiSheet.image, x + 5, y + height - 2, 20);
                     break;
                  default:
                     break;
                  }

                  origin = new int[]{x, y};
               } else {
                  origin = null;
               }

               if(this.bubbleStage[seat] > 1) {
                  int textX = origin[0] + 4;
                  int textY = origin[1] + 4;
                  boolean primary = true;
                  int breakIndex = 0;
                  int lineStart = 0;

                  // Line k starts after the lengths of the lines before it and runs for
                  // lineLengths[k + 1]; the last line runs to the end of the text.
                  for(int line = 0; line < this.lineLengths[0]; ++line) {
                     int drawX = textX;
                     if(line == 0) {
                        lineStart = 0;
                     } else {
                        lineStart += this.lineLengths[line];
                     }

                     int lineEnd = line + 1 >= this.lineLengths[0]?this.bubbleText.length():lineStart + this.lineLengths[line + 1];
                     if(lineEnd >= this.bubbleText.length()) {
                        lineEnd = this.bubbleText.length();
                     }

                     // Alternate colours at each break between the line's segments.
                     int pos = lineStart;
                     // Each break inside the line ends a run and flips between textColor and
                     // accentColor; breakIndex and the colour carry over between lines.
                     for(; this.colorBreaks.length > breakIndex && lineEnd > this.colorBreaks[breakIndex]; ++breakIndex) {
                        g.setColor(primary?this.textColor:this.accentColor);
                        primary = !primary;
                        String part = this.bubbleText.substring(pos, this.colorBreaks[breakIndex]);
                        g.drawString(part, drawX, textY + this.bubbleLineHeight * line, 20);
                        pos = this.colorBreaks[breakIndex];
                        drawX += Game.font.stringWidth(part);
                     }

                     if(pos < lineEnd) {
                        g.setColor(primary?this.textColor:this.accentColor);
                        g.drawString(this.bubbleText.substring(pos, lineEnd), drawX, textY + this.bubbleLineHeight * line, 20);
                     }
                  }
               }
            }
         }

      }
   }

   // Replaces each occurrence of the one-character target.
   private static String replace(String text, String target, String replacement) {
      int index;
      for(index = text.indexOf(target); index > -1; index = text.indexOf(target)) {
         // Rebuilds the text around the first match each time: replacing '@' in "a@b" with "X"
         // gives "aXb".
         text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + 1, text.length())).toString();
      }

      return text;
   }

   // Strips the separators from the bubble text and returns where each one stood.
   private int[] extractColorBreaks() {
      // First pass counts the separators.
      int count = 0;
      int pos = 0;

      do {
         if((pos = this.bubbleText.indexOf(this.separator, pos)) > -1) {
            ++count;
            ++pos;
         }
      } while(pos > -1);

      int[] breaks = new int[count];
      pos = 0;
      String stripped = "";

      int i;
      for(i = 0; i < count; ++i) {
         breaks[i] = this.bubbleText.indexOf(this.separator, pos);
         // Second pass keeps the text between separators.
         stripped = stripped + this.bubbleText.substring(pos, breaks[i]);
         pos = breaks[i] + 1;
      }

      this.bubbleText = stripped + this.bubbleText.substring(pos, this.bubbleText.length());

      for(i = 0; i < count; ++i) {
         // Each break moves back by the separators removed before it: "a|bc|d" gives breaks 1 and
         // 4, then 1 and 3 in "abcd".
         breaks[i] -= i;
      }

      return breaks;
   }

   /**
    * Drops the board, deck and bubble arrays and queues state 2 so the next entry starts a fresh
    * game.
    */
   private void releaseTable() {
      this.setPendingState(2, true);
      this.board = null;
      this.deck = null;
      this.playTypes = null;
      this.expressionTimers = null;
      this.bubbleState = null;
      this.bubbleStage = null;
   }

   /**
    * New expression and bubble arrays with every bubble hidden.
    */
   public final void resetBubbles() {
      this.expressionTimers = new int[3];
      this.bubbleState = new int[3];
      this.bubbleStage = new int[3];

      for(int i = 0; i < 3; ++i) {
         this.bubbleState[i] = -1;
         this.bubbleStage[i] = 0;
      }

   }

   /**
    * Creates the board and deck, resets every table counter, then loads or seeds the match by
    * mode.
    */
   private void startGame() {
      this.handMasks = new int[5][5];
      this.usedItem = -1;
      this.board = new Board();

      int i;
      for(i = 0; i < this.board.teamLevels.length; ++i) {
         this.board.teamLevels[i] = 0;
      }

      this.deck = new SpriteRenderer(Resources.cardSheet);
      this.chatTimer = 0;
      this.bidCount = 0;
      this.currentPlayer = 0;
      this.cursor = 0;
      this.actionTimer = 0;
      this.stepTimer = 0;
      this.bidTurns = 0;
      this.playStep = 0;
      this.animCount = 0;
      this.trickIndex = 0;
      this.playTypes = new int[4];

      for(i = 0; i < 4; ++i) {
         this.playTypes[i] = -1;
      }

      this.expressionTimers = new int[3];
      this.bubbleState = new int[3];
      this.bubbleStage = new int[3];

      for(i = 0; i < 3; ++i) {
         this.bubbleState[i] = -1;
         this.bubbleStage[i] = 0;
      }

      for(i = 0; i < 3; ++i) {
         this.hideBubble(i);
      }

      this.streak = 0;

      for(i = 0; i < this.seats.length; ++i) {
         this.seats[i].setMood((byte)0);
      }

      // Mode 0 starts fresh with the default seats, a random room and level 3; mode 1 continues a saved match from
      // storage; mode 2 only sets the ingot.
      switch(this.host.mode) {
      case 0:
         this.setPendingState(29, true);
         // Mode 0 gives 5 ingots each game and queues the picker.
         this.gold = 5;
         this.assignDefaultSeats();
         this.roomIndex = Game.random(0, 3);
         this.board.dealer = 0;
         this.board.levelRank = 3;

         for(i = 0; i < 2; ++i) {
            // Both team levels are stored relative to rankOffset so that level + rankOffset gives 3.
            this.board.teamLevels[i] = 3 - this.board.rankOffset;
         }
         return;
      case 1:
         this.setPendingState(3, true);
         GameHost.playMusic(roomTrack(this.roomIndex));
         // Mode 1 reads the dealer from block 1393 and both team levels from 1409, the slots
         // saveMatch writes.
         this.board.dealer = (byte)Game.load(1393, 0);

         for(i = 0; i < 2; ++i) {
            this.board.teamLevels[i] = Game.load(1409, i);
         }

         // The current level comes from the dealer's team (dealer & 1) plus rankOffset.
         this.board.levelRank = this.board.teamLevels[this.board.dealer >= -1?this.board.dealer & 1:this.board.teamLevels[0]] + this.board.rankOffset;
         this.streak = Game.load(1441, 0);
         return;
      case 2:
         this.setPendingState(3, true);
         this.gold = 5;
         break;
      default:
         break;
      }
   }

   /**
    * Applies any item's rigged deal, resets the board, queues dealing (5) and resets bidding and
    * play counters.
    */
   private void startRound() {
      // A negative usedItem means no item was used; the board still resets with rule 0 below.
      if(this.usedItem >= 0) {
         // Items 0 to 16 map to fixed rigDeal arguments; other ids rig nothing.
         switch(this.usedItem) {
         case 0:
            this.board.rigDeal(1, 2, 5);
            break;
         case 1:
            this.board.rigDeal(1, 2, 10);
            break;
         case 2:
            this.board.rigDeal(1, 2, 13);
            break;
         case 3:
            this.board.rigDeal(1, 2, 14);
            break;
         case 4:
            this.board.rigDeal(6, 0, 0);
            break;
         case 5:
            this.board.rigDeal(1, 4, 5);
            break;
         case 6:
            this.board.rigDeal(1, 4, 10);
            break;
         case 7:
            this.board.rigDeal(1, 4, 13);
            break;
         case 8:
            this.board.rigDeal(1, 4, 14);
            break;
         case 9:
            this.board.rigDeal(2, 0, 0);
            break;
         case 10:
            this.board.rigDeal(1, 8, 5);
            break;
         case 11:
            this.board.rigDeal(1, 8, 10);
            break;
         case 12:
            this.board.rigDeal(1, 8, 13);
            break;
         case 13:
            this.board.rigDeal(1, 8, 14);
            break;
         case 14:
            this.board.rigDeal(3, 0, 0);
            break;
         case 15:
            this.board.rigDeal(4, 0, 0);
            break;
         case 16:
            this.board.rigDeal(5, 0, 0);
            break;
         default:
            break;
         }
      }

      this.usedItem = -1;
      this.skillUsed = false;
      this.board.reset();
      this.board.rigDeal(0, 0, 0);
      this.setPendingState(5, true);
      this.actionTimer = 0;
      // The dealer receives the first card; with no dealer, seat 0.
      this.currentPlayer = this.board.dealer;
      if(this.currentPlayer < 0) {
         this.currentPlayer = 0;
      }

      // Random initial slots; drawBidPanel rebuilds them from bidChoices on its first frame.
      this.bidSlots = new boolean[5];

      for(int i = 0; i < this.bidSlots.length; ++i) {
         this.bidSlots[i] = Game.random(0, 1) == 0;
      }

      this.bidCount = 0;
      this.bidTurns = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         this.playTypes[i] = 0;
      }

      for(i = 0; i < this.seats.length; ++i) {
         this.seats[i].setMood((byte)0);
         // hideBubble is 1-based, so slot index 0 is skipped and seats 1 to 3 are hidden.
         this.hideBubble(i);
      }

   }

   /**
    * Returns null for a room outside 0..3.
    */
   private static String roomTrack(int room) {
      switch(room) {
      case 0:
         return "zhuanye";
      case 1:
         return "dashi";
      case 2:
         return "cainiao";
      case 3:
         return "gaoshou";
      default:
         return null;
      }
   }

   /**
    * Returns block 49 index 0 narrowed to a byte: a stored 200 reads back as -56.
    */
   public static int storedByte(int first, int second) {
      return (byte)Game.load(49, 0);
   }

   /**
    * Restores ingots and seating in mode 1; other modes keep what initProgress set.
    */
   public final void restore() {
      switch(this.host.mode) {
      case 0:
         return;
      case 1:
         this.gold = Game.load(196, 0);
         int unset = 0;

         // Counts seats stored as 0 in block 1329; role 0 can sit in one seat, so one zero is
         // allowed.
         for(int i = 0; i < this.seats.length; ++i) {
            if(Game.load(1329, i) == 0) {
               ++unset;
            }
         }

         // More than one seat stored as 0 means no saved seating.
         boolean saved = unset <= 1;

         for(int i = 0; i < this.seats.length; ++i) {
            if(saved) {
               // Stored ids are used as indexes into characters, so they must lie within its length.
               this.seats[i] = this.characters[Game.load(1329, i)];
            }
         }

         if(!saved) {
            this.assignDefaultSeats();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Saves ingots and all item counts, then commits.
    */
   private void saveItems() {
      this.saveIngot();

      for(int i = 0; i < this.items.length; ++i) {
         Game.save(this.items[i].getCount(), 1025, i);
      }
      Game.commit();
   }

   /**
    * Writes ingots and ownership without a commit of its own; on the upgrade screen saveSkills
    * runs right after it and commits.
    */
   private void saveOwned() {
      this.saveIngot();

      for(int i = 0; i < this.characters.length; ++i) {
         Game.save(this.characters[i].isOwned()?1:0, 257, i);
      }

   }

   private void saveSkills() {
      for(int i = 0; i < this.characters.length; ++i) {
         for(int j = 0; j < this.characters[i].getSkills().length; ++j) {
            // Skill flags are stored in one flat range: character i, skill j lands at
            // i * skillCount + j, assuming every character has the same skill count.
            Game.save(this.characters[i].getSkills()[j].isEnabled()?1:0, 385, i * this.characters[i].getSkills().length + j);
         }
      }
      Game.commit();
   }

   /**
    * Saves each seat's role to block 1329, read back by restore.
    */
   private void saveSeats() {
      for(int i = 0; i < this.seats.length; ++i) {
         Game.save(this.seats[i].getRole(), 1329, i);
      }
      Game.commit();
   }

   /**
    * Writes ingots to block 196 without a commit.
    */
   private void saveIngot() {
      Game.save(this.gold, 196, 0);
   }

   /**
    * Mode 1 only: ingots, dealer, team levels and streak, then commit.
    */
   private void saveMatch() {
      switch(this.host.mode) {
      case 1:
         this.saveIngot();
         Game.save(this.board.dealer, 1393, 0);

         for(int i = 0; i < 2; ++i) {
            Game.save(this.board.teamLevels[i], 1409, i);
         }

         Game.save(this.streak, 1441, 0);
         Game.commit();
         break;
      default:
         break;
      }
   }

   /**
    * Resets trickIndex when a trick is in progress but seats 1 to 3 hold no cards.
    */
   private void checkTrickReset() {
      if(this.trickIndex != 0) {
         boolean empty = true;

         for(int i = 1; i < 4; ++i) {
            if(this.board.columnCounts[i] != 0) {
               empty = false;
               break;
            }
         }

         if(empty) {
            this.trickIndex = 0;
         }

      }
   }
}
