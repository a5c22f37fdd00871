/*
 * Drives Board's card rules from seat 0's side: helpers build hands, stage a selection and let
 * computer seats play, and each test walks a trick, a bidding round or whole hands, asserting
 * which plays are allowed, who wins and what scores. Seats follow the leader in order modulo 4,
 * and t is a seat's position in the current trick, 0 for the lead.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    static final int D = 0, C = 1, H = 2, S = 3;

    // card of a suit and rank 2..14 (A)
    static int c(int suit, int rank) {
        // The rank sits in the low four bits as rank - 1 under the suit: c(H, 13) is 2 << 4 | 12 =
        // 44.
        return suit << 4 | rank - 1;
    }

    // board with trump spades and level 3
    static Board board() {
        Board b = new Board();
        b.levelRank = 3;
        b.trumpSuit = S;
        return b;
    }

    static void give(Board b, int seat, int... cards) {
        // Room for a full column plus the kitty; columnCounts says how many slots hold real cards.
        b.hands[seat] = new int[b.columnLimit + b.bottomCount];
        System.arraycopy(cards, 0, b.hands[seat], 0, cards.length);
        b.columnCounts[seat] = cards.length;
        b.sortHand(seat);
    }

    static void select(Board b, int... cards) {
        // Clears every mark first so the listed cards are the only ones staged; each listed value
        // marks one matching slot.
        for (int i = 0; i < b.hands[0].length; i++) {
            b.hands[0][i] = b.deselect(b.hands[0][i]);
        }
        for (int v : cards) {
            for (int i = 0; i < b.hands[0].length; i++) {
                if (b.hands[0][i] == v) {
                    b.hands[0][i] = b.select(v);
                    break;
                }
            }
        }
    }

    // stages seat 0's cards and asks the rules; a refused play is taken back
    static boolean tryPlay(Board b, int t, int... cards) {
        select(b, cards);
        b.collectSelected();
        // The count check refuses cards not in the hand, since they are never selected.
        boolean ok = b.selectedCount(0) == cards.length && b.canPlay(t);
        if (!ok) {
            // Takes the staging back and clears the marks so the next attempt starts from the full
            // hand.
            b.restoreSelection(0);
            select(b);
        }
        return ok;
    }

    // a computer seat plays its only sensible choice
    static void ai(Board b, int seat, int t) {
        b.computerPlay(seat, t);
        // playSelected returns the seat's remaining card count, which the tests store back
        // themselves.
        b.columnCounts[seat] = b.playSelected(seat);
    }

    @Test
    public void followSuitPairsTractorsAndThrows() {
        Board b = board();
        give(b, 3, c(H, 13), c(H, 13));
        ai(b, 3, 0);
        give(b, 0, c(H, 12), c(H, 5), c(C, 4), c(C, 4));
        // After a heart pair lead, seat 0 must use hearts, must play its heart pair, and must
        // match the two-card size.
        assertFalse("must follow hearts", tryPlay(b, 1, c(C, 4), c(C, 4)));
        give(b, 0, c(H, 12), c(H, 12), c(H, 5), c(C, 4));
        assertFalse("must follow the pair", tryPlay(b, 1, c(H, 12), c(H, 5)));
        assertFalse("same number of cards", tryPlay(b, 1, c(H, 12), c(H, 12), c(H, 5)));
        assertTrue(tryPlay(b, 1, c(H, 12), c(H, 12)));

        b = board();
        give(b, 3, c(D, 7), c(D, 7), c(D, 8), c(D, 8));
        ai(b, 3, 0);
        give(b, 0, c(D, 9), c(D, 9), c(D, 10), c(D, 10), c(D, 12), c(D, 12));
        // With a diamond tractor led, 9-9-10-10 must be played rather than two unrelated pairs.
        assertFalse("must follow the tractor", tryPlay(b, 1, c(D, 9), c(D, 9), c(D, 12), c(D, 12)));
        assertTrue(tryPlay(b, 1, c(D, 9), c(D, 9), c(D, 10), c(D, 10)));

        b = board();
        give(b, 0, c(H, 14), c(H, 12), c(C, 14));
        give(b, 1, c(H, 13));
        give(b, 2, c(H, 4));
        assertFalse("one suit per lead", tryPlay(b, 0, c(H, 14), c(C, 14)));
        // The ace and queen throw fails while seat 1 holds the heart king above the queen; with
        // only the jack there, it stands.
        assertFalse("throw beaten by the K", tryPlay(b, 0, c(H, 14), c(H, 12)));
        give(b, 1, c(H, 11));
        assertTrue(tryPlay(b, 0, c(H, 14), c(H, 12)));
        b.playSelected(0);
        assertEquals(2, b.classifyPlay(0));
    }

    @Test
    public void trumpAndTractorsDecideTheTrick() {
        Board b = board();
        b.dealer = 1;
        give(b, 1, c(D, 7), c(D, 7), c(D, 8), c(D, 8));
        give(b, 2, c(S, 4), c(S, 4), c(S, 5), c(S, 5), c(C, 6));
        give(b, 3, c(D, 9), c(D, 9), c(D, 10), c(D, 10));
        give(b, 0, c(S, 9), c(S, 9), c(S, 11), c(S, 11));
        ai(b, 1, 0);
        assertEquals(4, b.classifyPlay(1));
        assertEquals(4, b.comboSize);
        ai(b, 2, 1);
        // Seat 2 answers the diamond tractor with the spade tractor 4-4-5-5, which the test
        // expects classifyPlay to rate 14.
        assertEquals("trump tractor kills", 14, b.classifyPlay(2));
        assertEquals(2, b.currentWinner(1));
        assertTrue(b.effectFor(14, 2) != 0);
        ai(b, 3, 2);
        assertTrue(tryPlay(b, 3, c(S, 9), c(S, 9), c(S, 11), c(S, 11)));
        b.playSelected(0);
        assertEquals("two loose pairs are no tractor", 2, b.currentWinner(1));
        // The trick holds two diamond tens and two spade fives: 2 × 10 + 2 × 5 = 30.
        assertEquals(30, b.scoreFor(2, false));
        b.takeTrick(2, true);
        // Seat 2 is not on dealer 1's side (seats 1 and 3), so its 30 points are added.
        assertEquals(30, b.points);

        // the ladder: trump K < other 2 < other level card < trump level card; the dealer's side scores nothing
        give(b, 1, c(S, 13));
        give(b, 2, c(D, 2));
        give(b, 3, c(D, 3));
        give(b, 0, c(S, 3));
        ai(b, 1, 0);
        ai(b, 2, 1);
        assertEquals(2, b.currentWinner(1));
        ai(b, 3, 2);
        assertEquals(3, b.currentWinner(1));
        assertTrue(tryPlay(b, 3, c(S, 3)));
        b.playSelected(0);
        assertEquals(0, b.currentWinner(1));
        // With dealer 2, winner seat 0 is on the dealer's side, so the trump king's 10 points are
        // not added and points stays 30.
        b.dealer = 2;
        b.takeTrick(0, true);
        assertEquals(30, b.points);
    }

    @Test
    public void biddingAndOvercalls() {
        Board b = new Board();
        b.levelRank = 3;
        give(b, 0, c(H, 3));
        give(b, 1, c(D, 3));
        give(b, 2, c(C, 3), c(C, 3));
        give(b, 3, 78, 78, c(D, 5));
        // Bid choices are a bitmask over suits; the single heart 3 gives 1 << H.
        assertEquals(1 << H, b.bidChoicesFor(0));
        // The argument is 1 + suit, so 1 asks for diamonds, which seat 0 cannot show, and nothing
        // is declared.
        b.playerBid(1);
        assertEquals("no diamond to declare", 0, b.currentBid);
        b.playerBid(1 + H);
        assertEquals(11, b.currentBid);
        assertEquals(H, b.trumpSuit);
        assertEquals(0, b.declarer);
        assertEquals("a single cannot overcall", 0, b.bidChoicesFor(1));
        assertEquals(1 << C, b.bidChoicesFor(2));
        // Seat 2 could overcall with its club pair but does not outbid its partner, seat 0.
        assertFalse("no overcall of the partner", b.computerBid(2));

        give(b, 0, c(H, 3), c(H, 3), c(C, 3), c(C, 3));
        assertEquals("reinforce own suit only", 1 << H, b.bidChoicesFor(0));
        b.playerBid(1 + H);
        assertEquals(14, b.currentBid);
        assertEquals(0, b.bidChoicesFor(2));
        // Seat 3's pair of card 78 overcalls the reinforced bid, leaving no trump suit (-1).
        assertTrue(b.computerBid(3));
        assertEquals(16, b.currentBid);
        assertEquals(-1, b.trumpSuit);
        assertEquals(3, b.declarer);
    }

    @Test
    public void kittyCountsForDefendersOnTheLastTrick() {
        Board b = board();
        b.reset();
        b.trumpSuit = S;
        b.dealer = 0;
        int[] bury = {c(C, 5), c(C, 10), c(C, 13), c(D, 5), c(C, 4), c(C, 6), c(C, 7), c(C, 8)};
        give(b, 0, bury);
        b.takeKitty();
        select(b, bury);
        b.collectSelected();
        // The buried points are C5 + C10 + CK + D5 = 5 + 10 + 10 + 5 = 30.
        assertEquals(30, b.countPoints(0, false, 1));

        b.endExchange();
        give(b, 1, c(H, 13), c(H, 13));
        give(b, 2, c(H, 4), c(H, 6));
        give(b, 3, c(H, 7), c(H, 8));
        give(b, 0, c(H, 9), c(H, 11));
        ai(b, 1, 0);
        ai(b, 2, 1);
        ai(b, 3, 2);
        assertTrue(tryPlay(b, 3, c(H, 9), c(H, 11)));
        b.columnCounts[0] = b.playSelected(0);
        assertEquals(1, b.currentWinner(1));
        b.takeTrick(1, true);
        // Seat 1 is off dealer 0's side, so its two kings add 20.
        assertEquals(20, b.points);
        assertEquals(0, b.columnCounts[1]);
        // Seat 1 is out of cards, so this was the last trick, and after a pair lead the kitty's 30
        // counts four times, 120.
        assertEquals("pair lead doubles twice", 120, b.countPoints(1, false, 2));
    }

    @Test
    public void wholeHandWithHintsStaysLegal() {
        for (int hand = 0; hand < 20; hand++) {
            Board b = new Board();
            // Level rank cycles through 2..14, trump through -1..3 and the dealer through all four
            // seats.
            b.levelRank = 2 + hand % 13;
            b.reset();
            b.trumpSuit = hand % 5 - 1;
            b.dealer = hand % 4;
            for (int n = 0; n < b.columnLimit; n++) {
                for (int s = 0; s < 4; s++) {
                    b.columnCounts[s]++;
                    b.dealCard(s);
                }
            }
            b.takeKitty();
            if (b.dealer == 0) {
                // As dealer, seat 0 buries its first eight cards; negative slots are set to 0,
                // compactHands packs the hand and the count returns to a full column.
                select(b, b.hands[0][0], b.hands[0][1], b.hands[0][2], b.hands[0][3], b.hands[0][4],
                        b.hands[0][5], b.hands[0][6], b.hands[0][7]);
                b.collectSelected();
                for (int i = 0; i < b.hands[0].length; i++) {
                    b.hands[0][i] = b.hands[0][i] < 0 ? 0 : b.hands[0][i];
                }
                b.compactHands();
                b.columnCounts[0] = b.columnLimit;
            }
            b.endExchange();
            // The kitty is counted once up front, whoever takes the last trick.
            int leader = b.dealer, total = b.countPoints(0, false, 1);
            while (b.columnCounts[leader] > 0) {
                for (int t = 0; t < 4; t++) {
                    int p = (leader + t) % 4;
                    if (p == 0) {
                        // Seat 0 plays the recommend hint, which must always pass canPlay.
                        b.recommend(t);
                        b.collectSelected();
                        assertTrue(b.canPlay(t));
                        b.columnCounts[0] = b.playSelected(0);
                    } else {
                        ai(b, p, t);
                    }
                }
                leader = b.currentWinner(leader);
                total += b.scoreFor(leader, false);
                b.takeTrick(leader, true);
            }
            // The points of every card dealt, kitty included, must sum to 200.
            assertEquals(200, total);
        }
    }
}
