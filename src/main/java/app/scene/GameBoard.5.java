package app.scene;

import engine.core.ui.Dialogs;
import engine.core.ui.Game;
import engine.core.ui.Menu;
import javax.microedition.lcdui.Graphics;

public final class GameBoard {

    public static boolean[] freekind = new boolean[6];
    private boolean cardSelected;
    private int tick;
    private Seat[] seats;
    private Panel[] panels;
    private int selectedItem = -1;
    private Player[] players;
    private int stepCount;
    private int returnState;
    private int PHASE_STATE;
    private int NEW_STATE = -1;
    private int LAST_STATE = -1;
    private boolean STATE_SWAP = true;
    private GameCanvas canvas;
    private Dialogs dialogs = new Dialogs();
    private int delay;
    private int frame;
    private int helpSource;
    private boolean trumpLed;
    private int holdCount;
    private static int visibleCount;
    private int firstVisible;
    private Board board;
    private int animFrame;
    private int bidCount;
    private int currentPlayer;
    private int cursor;
    private int waitCounter;
    private int roundCounter;
    private int playStep;
    private int trickIndex;
    private int[] playTypes;
    private int[] expressionTimers;
    private int[] bubbles;
    private int[] bubbleTimers;

    /**
     * Routes a key press by phase: 9 edits the player's hand before play, 11 delegates to the
     * trick-play handler, 13 only arms roundCounter. Other phases ignore keys.
     */
    public final void onKeyPressed(int rawKey) {
        outer:
        switch (PHASE_STATE) {
            case 9: {
                int key = GameCanvas.translateKey(rawKey);
                // key codes 4097..4175 toggle the card at that index directly
                if (key > 4096 && key < 4176) {
                    // Maps the direct-touch code to a hand index, so 4097 is card 0 and 4175 is
                    // card 78. No bounds check is made against the hand length.
                    cursor = key - 4097;
                    // A non-negative value is an unselected card, so this toggles the card's
                    // selection in place.
                    if (board.hands[0][cursor] >= 0) {
                        board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                    } else {
                        board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                    }
                }
                if (!Menu.isShowing()) {
                    switch (key) {
                        case -7:
                            deselectAll();
                            break outer;
                        case -6:
                            GameCanvas.playSound("press");
                            helpSource = 1;
                            changeState(18, true);
                            break outer;
                        case -5:
                        case 53: {
                            int selected = 0;
                            for (int i = 0; i < board.hands[0].length; i++) {
                                if (board.hands[0][i] < 0) {
                                    selected++;
                                }
                            }
                            // The player must mark exactly bottomCount cards before the set can be
                            // confirmed. Any other count shows a message and leaves the hand
                            // unchanged.
                            if (selected != board.bottomCount) {
                                Menu.msg("\u5e95\u724c\u5fc5\u987b" + board.bottomCount + "\u5f20\uff01", 15);
                                break outer;
                            }
                            board.collectSelected();
                            // Scans handSize + bottomCount slots because the hand holds the extra
                            // cards at this point. Selected slots are zeroed so compactHands can
                            // drop them.
                            for (int i = 0; i < board.handSize + board.bottomCount; i++) {
                                if (board.hands[0][i] < 0) {
                                    board.hands[0][i] = 0;
                                }
                            }
                            board.compactHands();
                            board.sortHand(0);
                            // After the discards are removed, the player's count returns to the
                            // normal hand size.
                            board.cardCounts[0] = board.handSize;
                            changeState(10, true);
                            break outer;
                        }
                        case -4:
                        case 54:
                            cursor++;
                            // Moving past the last card wraps to index 0, and the window is pulled
                            // back so that card is visible.
                            if (cursor > board.cardCounts[0] - 1) {
                                cursor = 0;
                                while (cursor < firstVisible) {
                                    firstVisible--;
                                }
                                break;
                            }
                            // Keeps the cursor inside the visible window [firstVisible,
                            // firstVisible + visibleCount) by sliding the window one step at a
                            // time.
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                            break;
                        case -3:
                        case 52:
                            cursor--;
                            if (cursor < 0) {
                                // Moving before the first card wraps to the last one, and the
                                // window slides forward to show it.
                                cursor = board.cardCounts[0] - 1;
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
                            if (board.hands[0][cursor] < 0) {
                                board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                                // Sets Game.heldKey to the same marker that onKeyReleased tests
                                // against. With that value, the release of this key does not reset
                                // holdCount.
                                Game.heldKey = 268435455;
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
                            // Jumps to the start of the previous suit. A negative result is
                            // clamped to the first card.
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
                            // Jumps to the next suit. The result is clamped to the last card held.
                            if (cursor > board.cardCounts[0] - 1) {
                                cursor = board.cardCounts[0] - 1;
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
                handlePlayKey(GameCanvas.translateKey(rawKey));
                return;
            case 13:
                switch (GameCanvas.translateKey(rawKey)) {
                    case -6:
                    case -5:
                    case 53:
                        // Only arms the countdown when it is idle, so repeated presses do not
                        // restart it.
                        if (roundCounter == 0) {
                            roundCounter = 15;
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
     * Runs one play for currentPlayer. Step 0 waits for the human's keys or starts an AI choice.
     * Step 1 commits the cards, then steps 2 to 8 are a wait before returning to 0.
     */
    private void handlePlayKey(int key) {
        if (playStep == 0) {
            // For a computer seat, step 0 only asks the board to choose cards for this position in
            // the trick, then moves to step 1.
            if (currentPlayer != 0) {
                board.a(currentPlayer, trickIndex);
                playStep++;
                return;
            }
            refreshSelection();
            // key codes 4097..4175 toggle the card at that index directly
            if (key > 4096 && key < 4176) {
                cursor = key - 4097;
                if (board.hands[0][cursor] >= 0) {
                    board.hands[0][cursor] = board.select(board.hands[0][cursor]);
                } else {
                    board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                }
            }
            if (!Menu.isShowing()) {
                // Reads Game.keyCode rather than the translated key argument. The argument is used
                // only for the direct-touch range above.
                switch (Game.keyCode) {
                    case -7:
                        // Backing out asks for confirmation only when the canvas enables it.
                        // returnState brings the game back to play afterwards.
                        if (canvas.confirmOnBack != 0) {
                            returnState = 11;
                            changeState(37, true);
                            return;
                        }
                        break;
                    case -6:
                        helpSource = 0;
                        changeState(18, true);
                        return;
                    case -5:
                    case 53: {
                        cancelRecommend();
                        board.collectSelected();
                        int selected;
                        // An empty selection and a selection the rules reject both put the
                        // previous selection back with restoreSelection.
                        if ((selected = board.selectedCount(0)) != 0) {
                            if (board.canPlay(trickIndex)) {
                                // Played cards are zeroed and compacted out of the hand before
                                // playStep moves on to step 1.
                                for (int i = 0; i < board.handSize + board.bottomCount; i++) {
                                    if (board.hands[0][i] < 0) {
                                        board.hands[0][i] = 0;
                                    }
                                }
                                board.compactHands();
                                board.sortHand(0);
                                playStep++;
                                // Clears the speech bubbles of the three other seats when the
                                // human plays.
                                for (int i = 1; i < 4; i++) {
                                    clearBubble(i);
                                }
                                GameCanvas.playSound("card");
                                return;
                            }
                            Menu.msg("\u4e0d\u80fd\u51fa\u6b64\u724c\uff01", 15);
                            board.restoreSelection(0);
                            return;
                        }
                        Menu.msg("\u8bf7\u9009\u62e9\u724c\uff01", 15);
                        board.restoreSelection(0);
                        return;
                    }
                    case -4:
                    case 54: {
                        cursor++;
                        if (cursor > board.cardCounts[0] - 1) {
                            cursor = 0;
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                        } else {
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                        }
                        new StringBuffer().append("curIndex = ").append(cursor).toString();
                        return;
                    }
                    case -3:
                    case 52: {
                        cursor--;
                        if (cursor < 0) {
                            cursor = board.cardCounts[0] - 1;
                            while (cursor >= firstVisible + visibleCount) {
                                firstVisible++;
                            }
                        } else {
                            while (cursor < firstVisible) {
                                firstVisible--;
                            }
                        }
                        new StringBuffer().append("curIndex = ").append(cursor).toString();
                        return;
                    }
                    case -2:
                    case 56:
                        if (board.hands[0][cursor] < 0) {
                            board.hands[0][cursor] = board.deselect(board.hands[0][cursor]);
                            // Same release-marker trick as in the hand-edit phase, so the release
                            // does not reset key-hold counting.
                            Game.heldKey = 268435455;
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
                        if (cursor > board.cardCounts[0] - 1) {
                            cursor = board.cardCounts[0] - 1;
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
                // Step 1 removes the selected cards from the hand and stores the new card count.
                // The play type drives the voice line and the effect below.
                board.cardCounts[currentPlayer] = board.playSelected(currentPlayer);
                playTypes[currentPlayer] = board.classifyPlay(currentPlayer);
                boolean voiced = false;
                // On the lead (trickIndex 0), the play type picks the voice line. Types 4 and 14
                // are voiced only when more than two cards are led.
                if (trickIndex == 0) {
                    switch (playTypes[currentPlayer]) {
                        case 2:
                        case 3:
                            GameCanvas.playSound(players[currentPlayer].isFemale() ? "g_throwcard" : "b_throwcard");
                            voiced = true;
                            break;
                        case 4:
                        case 14:
                            if (board.leadCount > 2) {
                                GameCanvas.playSound(players[currentPlayer].isFemale() ? "g_tractor" : "b_tractor");
                                voiced = true;
                            }
                            break;
                        case 11:
                            // trumpLed stays set for the rest of the trick. It stops the later
                            // "kill" voice line, which only plays when a non-trump lead is
                            // trumped.
                            trumpLed = true;
                            GameCanvas.playSound(players[currentPlayer].isFemale() ? "g_getmain" : "b_getmain");
                            voiced = true;
                            break;
                        default:
                            break;
                    }
                } else if (!trumpLed) {
                    switch (playTypes[currentPlayer]) {
                        case 11:
                        case 14:
                            // No kill line plays when trumpSuit is -1 or 4.
                            if (board.trumpSuit != -1 && board.trumpSuit != 4) {
                                GameCanvas.playSound(players[currentPlayer].isFemale() ? "g_kill" : "b_kill");
                                voiced = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (!voiced) {
                    GameCanvas.playSound("card");
                }
                if (trickIndex == 0) {
                    // Records the lead size so that later plays in the trick can be checked
                    // against it.
                    board.leadCount = board.selectedCount(currentPlayer);
                }
                boolean animated;
                switch (board.effectFor(playTypes[currentPlayer], currentPlayer)) {
                    case 4:
                    case 10:
                        startEffect(3, 11);
                        animated = true;
                        break;
                    case 5:
                    case 11:
                        startEffect(2, 11);
                        animated = true;
                        break;
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        startEffect(1, 11);
                        animated = true;
                        break;
                    case 8:
                    case 14:
                        startEffect(4, 11);
                        animated = true;
                        break;
                    default:
                        animated = false;
                        break;
                }
                // With an effect running, the turn is not advanced here. When advanceTurn reset
                // playStep to 0 (the turn moved on), the increment below is skipped.
                if (!animated) {
                    advanceTurn();
                }
                if (playStep == 0) {
                    return;
                }
            }
            playStep++;
            // After step 8 the cycle restarts at 0 for the next seat.
            if (playStep >= 9) {
                playStep = 0;
            }
        }
    }

    /**
     * Moves to the next seat and may show a bubble. After the fourth play it resolves the trick
     * and switches to phase 12. When the turn comes back to the human, it shows at most one
     * first-run tip.
     */
    private void advanceTurn() {
        int player = this.currentPlayer;
        int played = this.trickIndex;
        // random(0, 1000) < 1000 looks like it is always true, so whenever bubbles are enabled a
        // computer seat speaks. Seat 0 never speaks.
        if (GameCanvas.bubblesEnabled && Game.random(0, 1000) < 1000 && player != 0) {
            if (played == 0) {
                showBubble(player, pickLine(7, player), 1);
            } else {
                // (player - played + 4) % 4 is the seat that led. For example, player 1 playing
                // third (played 2) gives leader 3. Line group 6 is used when the winner is on the
                // other team, detected by the odd/even seat, and group 5 otherwise.
                int winner = board.currentWinner((player - played + 4) % 4);
                String line = pickLine(winner != player && (winner & 1) != (player & 1) ? 6 : 5, player);
                showBubble(player, line, 0);
            }
        }
        this.trickIndex++;
        this.currentPlayer++;
        // When the turn wraps to seat 0, the cursor is placed on the human's first playable card
        // and the window starts there.
        if (this.currentPlayer % 4 == 0) {
            cursor = board.firstPlayable();
            firstVisible = cursor;
        }
        animFrame = 0;
        // Seat 0 becomes 4 so that the % 4 below gives 0 again. The result is unchanged; it only
        // avoids a special case.
        if (this.trickIndex == 1 && this.currentPlayer == 0) {
            this.currentPlayer = 4;
        }
        this.currentPlayer %= 4;
        if (this.trickIndex == 4) {
            this.trickIndex = 0;
            trumpLed = false;
            // The trick winner leads next. Its partner (+2) is given the same expression and the
            // opponents (+1, +3) are given a random 3 or 4.
            this.currentPlayer = board.currentWinner(this.currentPlayer);
            int winner = this.currentPlayer;
            if (GameCanvas.expressionsEnabled) {
                players[winner].setExpression((byte) 5);
                players[(winner + 2) % 4].setExpression((byte) 5);
                players[(winner + 1) % 4].setExpression(Game.random(0, 1) == 0 ? (byte) 4 : (byte) 3);
                players[(winner + 3) % 4].setExpression(Game.random(0, 1) == 0 ? (byte) 4 : (byte) 3);
            }
            changeState(12, true);
        }
        if (this.currentPlayer == 0) {
            board.markPlayable(this.trickIndex);
            // one-time tips, remembered in the saved record
            if (!GameBoard.freekind[0]) {
                Menu.msg("\u8bf7\u6309\u5de6\u53f3\u952e\u9009\u62e9\u724c\uff0c\u4e0a\u952e\u9009\u5b9a\u724c\uff0c\u4e0b\u952e\u53d6\u6d88\u724c\uff0c\u6309\u4e2d\u952e\u51fa\u724c\u3002",
                        -1);
                GameBoard.freekind[0] = true;
                Game.save(1, 1457, 0);
                return;
            }
            if (!GameBoard.freekind[1]) {
                Menu.msg("\u5982\u679c\u60f3\u5168\u89c8\u624b\u724c\uff0c\u8bf7\u6309\u4f4f\u4e0b\u952e\u62168\u952e\u3002",
                        -1);
                GameBoard.freekind[1] = true;
                Game.save(1, 1457, 1);
                return;
            }
            if (!GameBoard.freekind[2]) {
                Menu.msg("\u5149\u6807\u4f1a\u667a\u80fd\u843d\u5728\u53ef\u51fa\u82b1\u8272\u724c\u7684\u533a\u57df\u5185\u30021\u952e\u548c3\u952e\u53ef\u5c06\u5149\u6807\u5feb\u901f\u8df3\u5230\u4e0b\u4e2a\u82b1\u8272\u7684\u9996\u5f20\u724c\u4e0a\u3002",
                        -1);
                GameBoard.freekind[2] = true;
                Game.save(1, 1457, 2);
                return;
            }
            if (!GameBoard.freekind[3]) {
                Menu.msg("\u63090\u952e\u53ef\u4ee5\u8ba9\u7535\u8111\u63a8\u8350\u51fa\u724c\u3002\\\u7535\u8111\u63a8\u8350\u4ec5\u4f9b\u53c2\u8003\uff0c\u4eba\u5fc3\u53f5\u6d4b\u8bf7\u60a8\u4e2a\u4eba\u51b3\u65ad\u3002",
                        -1);
                GameBoard.freekind[3] = true;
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

    public final void onKeyReleased(int key) {
        switch (PHASE_STATE) {
            case 9:
            case 11:
                // 268435455 is the marker set after a deselect key. Releasing any other key resets
                // the hold counter.
                if (key != 268435455) {
                    holdCount = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The cursor only moves after more than three repeats, so a short hold behaves like a single
     * press. In phase 11 this applies only on the human's own turn at step 0.
     */
    public final void onKeyRepeated(int key) {
        switch (PHASE_STATE) {
            case 9:
                if (!Menu.isShowing()) {
                    switch (key) {
                        case -4:
                        case 54:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor++;
                                if (cursor > board.cardCounts[0] - 1) {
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
                                    cursor = board.cardCounts[0] - 1;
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
                if (playStep == 0 && currentPlayer == 0 && !Menu.isShowing()) {
                    switch (key) {
                        case -4:
                        case 54:
                            holdCount++;
                            if (holdCount > 3) {
                                cursor++;
                                if (cursor > board.cardCounts[0] - 1) {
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
                                    cursor = board.cardCounts[0] - 1;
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

    public final void updateAnimations() {
        switch (PHASE_STATE) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 12: {
                if (GameCanvas.expressionsEnabled) {
                    // Timers cover seats 1 to 3 (index i is seat i + 1). A timer of -1 means idle,
                    // and each idle seat has a 1% chance per tick to start an expression. A
                    // running timer resets the seat after 20 ticks.
                    for (int i = 0; i < 3; i++) {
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
                if (GameCanvas.bubblesEnabled) {
                    for (int i = 0; i < 3; i++) {
                        // A bubble value above -1 means a bubble is showing. It is cleared after
                        // 40 ticks.
                        if (bubbles[i] > -1) {
                            bubbleTimers[i]++;
                            if (bubbleTimers[i] > 40) {
                                clearBubble(i + 1);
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

    public final void setState(int state) {
        changeState(state, true);
    }

    /**
     * This only records the request. The state switch itself happens elsewhere.
     */
    private void changeState(int newState, boolean swap) {
        this.NEW_STATE = newState;
        this.STATE_SWAP = swap;
    }

    /**
     * Bidding goes around the table. With no dealer after more than four turns it goes to phase
     * 20. Returning to the dealer ends bidding (phase 8). The human is skipped when bidChoices[0]
     * is 0, which recurses to the next seat.
     */
    private void nextBidder() {
        waitCounter = 0;
        currentPlayer++;
        currentPlayer %= 4;
        roundCounter++;
        if (board.dealer == -1 && roundCounter > 4) {
            changeState(20, true);
            return;
        }
        if (currentPlayer == board.dealer) {
            changeState(8, true);
            return;
        }
        if (currentPlayer == 0 && board.bidChoices[0] == 0) {
            nextBidder();
        }
    }

    /**
     * The first bid gets different reactions from later bids. holder is compared with bidder, so a
     * seat re-bidding its own bid uses line group 4. Bid choices for all four seats are recomputed
     * after every bid.
     */
    private void onBid(int holder, int bidder) {
        bidCount++;
        if (bidder != 0) {
            if (GameCanvas.expressionsEnabled) {
                if (bidCount <= 1) {
                    setExpression(bidder, 1032);
                    setExpression((bidder + 2) % 4, 521);
                    for (int p = 1; p < 4; p++) {
                        if (p != bidder) {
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
            String line = pickLine(holder == bidder ? 4 : bidCount == 1 ? 2 : 3, bidder);
            showBubble(bidder, line, 0);
        }
        for (int i = 0; i < 4; i++) {
            board.bidChoices[i] = board.bidChoicesFor(i);
        }
    }

    private void drawBottomCards(Graphics graphics, int count, boolean flag) {
        int y = 185;
        // Cards are laid out bottomCount / 2 per row, spread over 92 px. From index 4 onward the
        // row moves down 20 px, so this only lines up for a bottomCount of 8 (e.g. 8 gives a 23 px
        // step). A bottomCount below 2 divides by zero.
        for (int i = 0; i < count; i++) {
            if (i == 4) {
                y += 20;
            }
            Resources.cardBack.load(0);
            graphics.drawImage(Resources.cardBack.image, 74 + 92 / (board.bottomCount / 2) * (i % (board.bottomCount / 2)), y, 20);
        }
    }

    /**
     * Sprites sit side by side on one sheet: suits 0 and 1 are 7 px wide, suits 2 to 4 are 11 px
     * wide, and all are 11 px tall. Any other suit draws a zero-width region.
     */
    public static void drawSuitIcon(int x, int y, int suit) {
        Resources.suitSheet.load(1);
        int srcX = 0;
        int width = 0;
        switch (suit) {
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
        GameCanvas.drawRegion(Resources.suitSheet.image, x, y, srcX, 0, width, 11);
    }
}
