package app.scene;

import java.util.Random;

/**
 * Rules of 升级 for GameBoard: four seats (partners 0+2 and 1+3), two decks with jokers.
 * A card is suit << 4 | face (suits 0..3 = diamonds, clubs, hearts, spades, face 1 = "2" .. 13 = "A",
 * jokers are suit 4 (small) and 5 (big) with face 14). In hands a negative entry is the same card
 * selected and 0 is an empty slot.
 */
public class Board {
    public static int layout = 0;                   // two decks, 2-bit masks, 2s are permanent trumps
    public static int ruleSet = 0;                  // 0: endExchange every hand
    public static int textMode = 0;                 // 0: suit and play labels in the chat bubbles
    public static boolean skipFirstOption = true;   // suit dialog entry 0 means no trump
    public static boolean slotZeroEnabled = true;   // no-trump declarations with a joker pair

    public final int columnLimit = 25, bottomCount = 8, pointUnit = 40, rankOffset = 2;
    public final int sequenceStart = 416;           // drawSequence cursor: mask level 0, bit 26
    /**
     * Room for the 25 dealt cards plus the 8 kitty cards the dealer picks up.
     */
    public int[][] hands = new int[4][columnLimit + bottomCount];
    public int[] columnCounts = new int[4], bidChoices = new int[4], seatBids = new int[4];
    public int[] teamLevels = new int[2];
    public int dealer = -1, declarer = -1, currentBid, trumpSuit = -1, levelRank = 3, points;
    public int comboSize, leadSuit = -1, defaultBid;
    private final int[][] shown = new int[5][5];    // the real table, also while GameBoard swaps shownCards
    public int[][] shownCards = shown;

    private final Random rnd = new Random();
    /**
     * Two 54-card decks. Seat k is dealt deck[25k .. 25k + 24], and the kitty is deck[100..107].
     */
    private final int[] deck = new int[108];
    private int[] kitty = new int[bottomCount];
    private int[][] plays = new int[4][];           // staged or played cards of each seat this trick
    /**
     * lastMult starts at 2, the multiplier of a single-card lead, until a trick has been taken.
     */
    private int played, leader, lastMult = 2, rigged, rigKind, rigCount, rigRank;
    private boolean exchange;                       // seat 0 is choosing the kitty

    public int rawSuit(int c) {
        return Math.abs(c) >> 4;
    }

    public int faceOf(int c) {
        return Math.abs(c) & 15;
    }

    // display suit: -1 for jokers, 2s and level cards
    public int suitOf(int c) {
        int s = rawSuit(c), f = faceOf(c);
        // 2s are trumps whatever the trump suit. With levelRank above 14 only jokers and 2s return
        // -1.
        return s > 3 || f == 1 || f == levelRank - 1 ? -1 : s;
    }

    public int select(int c) {
        return -Math.abs(c);
    }

    public int deselect(int c) {
        return Math.abs(c);
    }

    public void setPoints(int p) {
        points = p;
    }

    public void setSuit(int s) {
        trumpSuit = s;
        retrump();
    }

    public void setRank(int r) {
        levelRank = r;
        retrump();
    }

    // rigs the next reset: kind 1 gives seat 0 count cards of rank, kinds 2..6 jokers and level cards
    public void rigDeal(int kind, int count, int rank) {
        rigKind = kind;
        rigCount = count;
        rigRank = rank;
    }

    public void reset() {
        for (int i = 0; i < deck.length; i++) {
            // j runs 0..53 twice. 0..51 are suit j / 13 with face j % 13 + 1 (j = 25 gives 1 << 4
            // | 13 = 29), 52 is the small joker 4 << 4 | 14 = 78, and 53 is the big joker 94.
            int j = i % 54;
            deck[i] = j < 52 ? (j / 13) << 4 | j % 13 + 1 : j == 52 ? 78 : 94;
        }
        // Fisher-Yates shuffle: each slot from the top swaps with a uniformly chosen slot at or
        // below it.
        for (int i = deck.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1), t = deck[i];
            deck[i] = deck[j];
            deck[j] = t;
        }
        // give() moves gifts to deck[0..], which is seat 0's queue. The gifts must fit its 25
        // slots (case 5 gives 4 + 4 + 2 + 2 = 12).
        rigged = 0;
        switch (rigKind) {
        case 1:
            // A rank r is face r - 1, so rank 3 is face 2, the card "3".
            give(-1, rigRank - 1, rigCount);
            break;
        case 5:
            give(-1, levelRank - 1, 4);   // each case falls through to the smaller gifts
        case 4:
            give(-1, levelRank - 1, 4);
        case 3:
            give(4, 14, 2);
        case 2:
            give(5, 14, 2);
            break;
        case 6:
            give(4, 14, 2);
        }
        kitty = new int[bottomCount];
        // dealCard never reads past deck[99], so these 8 cards go only to the kitty.
        System.arraycopy(deck, 4 * columnLimit, kitty, 0, bottomCount);
        hands = new int[4][columnLimit + bottomCount];
        columnCounts = new int[4];
        bidChoices = new int[4];
        declarer = -1;
        currentBid = 0;
        trumpSuit = -1;
        points = 0;
        exchange = false;
        clearTrick(0);
    }

    // moves n cards of face f (suit s, any plain suit when s < 0) to the front of seat 0's deal
    private void give(int s, int f, int n) {
        // Each match is swapped into slot rigged, so earlier gifts stay in front. If fewer than n
        // cards match, fewer are given.
        for (int i = rigged; i < deck.length && n > 0; i++) {
            int v = deck[i];
            // v < 64 means suits 0..3 (4 << 4 = 64), so s < 0 excludes jokers.
            if ((v & 15) == f && (s < 0 ? v < 64 : v >> 4 == s)) {
                deck[i] = deck[rigged];
                deck[rigged++] = v;
                n--;
            }
        }
    }

    // deals card number columnCounts[seat] of the seat's queue
    public void dealCard(int seat) {
        int n = columnCounts[seat];
        // The caller raises columnCounts[seat] first. Slot n - 1 is free because the n - 1 cards
        // held sort ahead of the empty slots.
        hands[seat][n - 1] = deck[seat * columnLimit + n - 1];
        sortHand(seat);
        bidChoices[seat] = bidChoicesFor(seat);
    }

    // declaration code of the seat in suit s (-1 = joker pair): 11 single level card, 12+s pair, 16/17 jokers
    private int bid(int seat, int s) {
        if (s < 0) {
            return copies(seat, 94) > 1 ? 17 : copies(seat, 78) > 1 ? 16 : 0;
        }
        int n = levelRank > 14 ? 0 : copies(seat, s << 4 | levelRank - 1);
        // Larger codes win: a pair beats any single, a spades pair (15) beats a diamonds pair
        // (12), and a single (11) never beats another single.
        return n > 1 ? 12 + s : n > 0 ? 11 : 0;
    }

    // bit s: the seat can declare suit s over currentBid (the declarer only reinforces), bit 4: joker pair
    public int bidChoicesFor(int seat) {
        int m = 0;
        for (int s = -1; s < 4; s++) {
            // The declarer never gets the joker pair and may only raise its own suit, e.g. from a
            // single (11) to a pair of that suit.
            if (bid(seat, s) > currentBid && (s < 0 ? slotZeroEnabled && seat != declarer
                    : seat != declarer || s == trumpSuit)) {
                m |= 1 << (s < 0 ? 4 : s);
            }
        }
        return m;
    }

    private void declare(int seat, int s) {
        currentBid = bid(seat, s);
        trumpSuit = s;
        declarer = seat;
        sortHand();
    }

    // the player's declaration panel: button 0 = joker pair, 1..4 = suit 0..3
    public void playerBid(int b) {
        if ((bidChoicesFor(0) >> (b == 0 ? 4 : b - 1) & 1) != 0) {
            declare(0, b - 1);
        }
    }

    // a computer seat declares its longest suit when it holds a quarter of its cards, never over its partner
    public boolean computerBid(int seat) {
        int m = bidChoicesFor(seat), best = -2, most = 0;
        if (declarer == (seat ^ 2)) {
            return false;
        }
        for (int s = 0; s < 4; s++) {
            int n = 0;
            for (int i = 0; i < hands[seat].length; i++) {
                // Counted by raw suit, so that suit's 2s and level cards are included.
                n += hands[seat][i] != 0 && rawSuit(hands[seat][i]) == s ? 1 : 0;
            }
            // A quarter of the cards dealt so far: 7 of 25 passes (28 >= 25), 6 does not (24 <
            // 25). On equal counts the lower suit stays.
            if ((m >> s & 1) != 0 && n * 4 >= columnCounts[seat] && n > most) {
                most = n;
                best = s;
            }
        }
        // A joker pair only overturns an existing declaration; it is never a first bid.
        if (best == -2 && (m & 16) != 0 && currentBid > 0) {
            best = -1;
        }
        if (best == -2) {
            return false;
        }
        declare(seat, best);
        return true;
    }

    // the dealer takes the kitty; a computer dealer buries its cheapest cards at once
    public void takeKitty() {
        int[] h = hands[dealer];
        System.arraycopy(kitty, 0, h, columnLimit, bottomCount);
        columnCounts[dealer] = columnLimit + bottomCount;
        if (dealer == 0) {
            exchange = true;
            sortHand(0);
            return;
        }
        for (int i = 0; i < bottomCount; i++) {
            int b = -1;
            for (int j = 0; j < h.length; j++) {
                // Trumps cost at least 100 and a plain card at most 21, so trumps are buried only
                // when no plain card is left. On equal cost the first card stays.
                if (h[j] > 0 && (b < 0 || cost(h[j], false) < cost(h[b], false))) {
                    b = j;
                }
            }
            kitty[i] = h[b];
            h[b] = 0;
        }
        // The buried slots are 0 and must sort to the end before the count drops back to 25.
        sortHand(dealer);
        columnCounts[dealer] = columnLimit;
    }

    // seat 0's selected cards become the kitty (exchange) or its staged play
    public void collectSelected() {
        if (exchange) {
            kitty = cards(0, true);
        } else {
            plays[0] = cards(0, true);
        }
        exchange = false;
    }

    public void compactHands() {
        for (int s = 0; s < 4; s++) {
            int[] h = hands[s];
            int n = 0;
            for (int i = 0; i < h.length; i++) {
                if (h[i] != 0) {
                    int v = h[i];
                    // Zeroing before writing also works when i == n, where the card is written
                    // back into its own slot.
                    h[i] = 0;
                    h[n++] = v;
                }
            }
        }
    }

    public void endExchange() {
        exchange = false;
        clearTrick(0);
    }

    // clears the trick: shown cards, staged plays, lead
    public void clearTrick(int s) {
        for (int c = 0; c < 5; c++) {
            for (int m = 0; m < 5; m++) {
                shown[c][m] = 0;
            }
        }
        // Fresh null entries: selectedCount reads 0, and pts counts seats that have not played as
        // 0.
        plays = new int[4][];
        played = 0;
        leadSuit = -1;
        comboSize = 0;
    }

    // shows every card of column c (4 = kitty)
    public void showColumn(int c) {
        for (int m = 0; m < 5; m++) {
            shown[c][m] = (int) fullMask(c, m);
        }
    }

    public void sortHand() {
        for (int s = 0; s < 4; s++) {
            sortHand(s);
        }
    }

    // trumps first from the top, then spades, hearts, clubs, diamonds from A down; empty slots last
    public void sortHand(int s) {
        int[] h = hands[s];
        for (int i = 1; i < h.length; i++) {
            // A 0 never moves up, and a card moves up past any 0, so empty slots end last.
            for (int j = i; j > 0 && h[j] != 0 && (h[j - 1] == 0 || key(h[j]) < key(h[j - 1])); j--) {
                int t = h[j];
                h[j] = h[j - 1];
                h[j - 1] = t;
            }
        }
    }

    private int key(int c) {
        int v = Math.abs(c), e = es(v);
        // A smaller key sorts first. With hearts trump and level 3, the big joker 94 gets (0 + 31
        // - 17) * 128 + 94 = 1886 and the plain spade A 61 gets (32 + 31 - 11) * 128 + 61 = 6717.
        // Adding v (below 128) keeps equal cards together.
        return ((e < 0 ? 0 : 4 - e) * 32 + 31 - pw(v)) * 128 + v;
    }

    private void retrump() {
        // Sort keys and mask bits depend on trumpSuit and levelRank, so hands are resorted and the
        // plays already on the table are redrawn.
        sortHand();
        for (int k = 0; k < played; k++) {
            fill(shown[(leader + k) % 4], plays[(leader + k) % 4]);
        }
    }

    public long shownMask(int c, int m) {
        // Widened as unsigned, so a set bit 31 does not sign-extend.
        return shownCards[c][m] & 0xFFFFFFFFL;
    }

    // every card in column c: a seat's whole hand, or the kitty
    public long fullMask(int c, int m) {
        int[] row = new int[5];
        fill(row, c < 4 ? hands[c] : kitty);
        return row[m] & 0xFFFFFFFFL;
    }

    // the masks of every column's cards, in the rows shownCards uses
    public int[][] handMasks() {
        int[][] t = new int[5][5];
        for (int c = 0; c < 5; c++) {
            fill(t[c], c < 4 ? hands[c] : kitty);
        }
        return t;
    }

    // masks 0..3 by suit, bit 2*(face-1)+copy; mask 4: 2s 2*suit, trump 2 8, level 10+2*suit,
    // trump level 18, small joker 20, big joker 22 (+copy)
    private void fill(int[] row, int[] cs) {
        for (int m = 0; m < 5; m++) {
            row[m] = 0;
        }
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] != 0) {
                // Plain cards of the trump suit stay in their suit's mask. Only jokers, 2s and
                // level cards go to mask 4.
                int v = Math.abs(cs[i]), s = v >> 4, f = v & 15, m = suitOf(v) < 0 ? 4 : s;
                int b = s > 3 ? 12 + 2 * s : f == levelRank - 1 ? (s == trumpSuit ? 18 : 10 + 2 * s)
                        : f == 1 ? (s == trumpSuit ? 8 : 2 * s) : 2 * (f - 1);
                // The shift takes b + 1 when the first copy's bit is already set. Two decks give
                // at most two copies, and plain faces use bits 0..25.
                row[m] |= 1 << b + (row[m] >> b & 1);
            }
        }
    }

    public int selectedCount(int s) {
        return plays[s] == null ? 0 : plays[s].length;
    }

    public void restoreSelection(int s) {
        plays[s] = null;
    }

    // checks seat 0's staged cards
    public boolean canPlay(int t) {
        return legal(0);
    }

    private boolean legal(int seat) {
        int[] x = plays[seat];
        if (played == 0) {
            int e = same(x);
            if (e < -1) {
                return false;
            }
            int[] c = shape(x);
            for (int i = 0; c.length > 1 && i < c.length; i++) {    // a throw: nobody may beat a part
                for (int o = 0; o < 4; o++) {
                    int[] h = cards(o, false);
                    int t = c[i] >> 5;
                    // A single part is beaten by a higher card in e, and a pair part by a higher
                    // run of the same length. The partner's hand is checked too.
                    if (o != seat && (t > 0 ? findRun(levels(h, e), t, false) : top(h, e)) > (c[i] & 31)) {
                        return false;
                    }
                }
            }
            return true;
        }
        int[] lead = plays[leader], h = cards(seat, false);
        int e = es(lead[0]), n = lead.length;
        int[] lp = levels(lead, e), hp = levels(h, e), xp = levels(x, e);
        int t = longest(lp);
        // h still holds the staged cards, so they count as held. Rules: the same count, as many
        // led-suit cards as held, as many pairs as the lead has or the hand holds, and a tractor
        // of the lead's length if the hand has one.
        return x.length == n && inSuit(x, e) == Math.min(n, inSuit(h, e))
                && pairs(xp) >= Math.min(pairs(lp), pairs(hp))
                && (t < 2 || longest(hp) < t || longest(xp) >= t);
    }

    // commits the seat's staged cards to the trick; returns the cards left
    public int playSelected(int s) {
        int[] x = plays[s], h = hands[s];
        // The first commit of a trick makes that seat the leader and fixes the led suit and size.
        if (played++ == 0) {
            leader = s;
            leadSuit = es(x[0]);
            comboSize = x.length;
        }
        fill(shown[s], x);
        // The staged cards are the negative entries; they leave the hand here.
        for (int i = 0; i < h.length; i++) {
            if (h[i] < 0) {
                h[i] = 0;
            }
        }
        compactHands();
        sortHand(s);
        return cards(s, false).length;
    }

    // lead: 1 plain, 4 plain pair/tractor, 11/14 the same in trumps, 2/3 throw; follow: 1/4 in suit,
    // 11/14 trumps (a kill on a plain lead), 2 or 3 mixed, -1 discard
    public int classifyPlay(int s) {
        int[] x = plays[s], c = shape(plays[leader]);
        // shape lists pair parts first, so p = 3 (turning 1 into 4 and 11 into 14) applies when
        // the lead holds a pair.
        int e = same(x), l = es(plays[leader][0]), p = c[0] >> 5 > 0 ? 3 : 0;
        if (s == leader) {
            return c.length > 1 ? (e < 0 ? 3 : 2) : (e < 0 ? 11 : 1) + p;
        }
        if (e == l || e == -1) {
            boolean m = match(x, c) >= 0;
            if (e == l) {
                return (l < 0 ? 11 : 1) + (m ? p : 0);
            }
            return m ? 11 + p : 3;
        }
        return inSuit(x, l) > 0 ? 2 : -1;
    }

    // effect for a tractor, or for trumps that take a plain lead
    public int effectFor(int type, int seat) {
        // One part with comboSize > 2 means a run of at least two pairs.
        if ((type == 4 || type == 14) && comboSize > 2
                || (type == 11 || type == 14) && leadSuit >= 0 && currentWinner(leader) == seat) {
            return type;
        }
        return 0;
    }

    public int currentWinner(int first) {
        int[] c = shape(plays[leader]);
        int l = es(plays[leader][0]), w = first;
        // Only a strictly higher score takes over, so a tie keeps the earlier play.
        for (int k = 1; k < played; k++) {
            int s = (first + k) % 4;
            if (score(plays[s], c, l) > score(plays[w], c, l)) {
                w = s;
            }
        }
        return w;
    }

    // strength of a play against the lead parts c in suit l: -1 if it cannot win, trumps +100 on a plain lead
    private int score(int[] x, int[] c, int l) {
        int e = same(x), k = e == l || e == -1 ? match(x, c) : -1;
        // Powers stay at or below 17, so +100 puts any matching trump play above every play in the
        // plain led suit.
        return k < 0 ? -1 : e == l ? k : k + 100;
    }

    // resolves the trick: the defenders keep its points
    public void takeTrick(int winner, boolean apply) {
        if ((winner & 1) != (dealer & 1)) {
            points += scoreFor(winner, apply);
        }
        // Taken before clearTrick drops the plays: 2 << pairs in the lead's first part, so 2 for a
        // single, 4 for a pair and 8 for a two-pair tractor.
        lastMult = 2 << (shape(plays[leader])[0] >> 5);
        clearTrick(0);
    }

    // points in the current trick
    public int scoreFor(int seat, boolean apply) {
        int p = 0;
        for (int s = 0; s < 4; s++) {
            p += pts(plays[s]);
        }
        return p;
    }

    // kind 0 trick points, 1 kitty points, 2 kitty points times the last lead's multiplier, 3 multiplier
    public int countPoints(int seat, boolean apply, int kind) {
        int k = pts(kitty);
        // A kitty with a K and a 5 is 15 points, and after a pair lead kind 2 gives 15 * 4 = 60.
        return kind == 0 ? scoreFor(seat, apply) : kind == 1 ? k : kind == 2 ? k * lastMult : lastMult;
    }

    public void computerPlay(int seat, int t) {
        mark(seat, plays[seat] = choose(seat));
    }

    // marks the computer's choice for seat 0
    public void recommend(int t) {
        for (int i = 0; i < hands[0].length; i++) {
            // Clears any selection first, so mark flips only the recommended cards.
            hands[0][i] = Math.abs(hands[0][i]);
        }
        mark(0, choose(0));
    }

    public void markPlayable(int t) {
    }

    // first card of the led suit in seat 0's hand
    public int firstPlayable() {
        int[] h = hands[0];
        // Only while following. The scan stops at the first empty slot.
        for (int i = 0; played > 0 && i < h.length && h[i] != 0; i++) {
            if (es(h[i]) == es(plays[leader][0])) {
                return i;
            }
        }
        return 0;
    }

    public int nextSuitStart(int i) {
        int[] h = hands[0];
        int e = es(h[i]);
        // Relies on the hand being sorted by effective suit.
        while (i < h.length && h[i] != 0 && es(h[i]) == e) {
            i++;
        }
        return i;
    }

    public int prevSuitStart(int i) {
        i = groupStart(i);
        return i == 0 ? 0 : groupStart(i - 1);
    }

    private int groupStart(int i) {
        int e = es(hands[0][i]);
        while (i > 0 && es(hands[0][i - 1]) == e) {
            i--;
        }
        return i;
    }

    private void mark(int seat, int[] x) {
        int[] h = hands[seat];
        for (int i = 0; i < x.length; i++) {
            for (int j = 0; j < h.length; j++) {
                // x holds positive values and a flipped card turns negative, so equal values in x
                // mark different copies.
                if (h[j] == x[i]) {
                    h[j] = -h[j];
                    break;
                }
            }
        }
    }

    // a legal play: win cheaply when an opponent holds the trick, else play low
    private int[] choose(int seat) {
        int[] h = cards(seat, false);
        if (played == 0) {
            return lead(h);
        }
        int[] c = shape(plays[leader]);
        // lt is the length of the lead's first run and lp the pairs in the whole lead.
        int l = es(plays[leader][0]), n = plays[leader].length, w = currentWinner(leader), lp = 0, lt = c[0] >> 5;
        for (int i = 0; i < c.length; i++) {
            lp += c[i] >> 5;
        }
        boolean mate = (w & 1) == (seat & 1);
        int[] pc = levels(h, l), tp = levels(h, -1);
        if (!mate && l >= 0 && inSuit(h, l) == 0) {     // void: ruff if it wins
            for (int hi = 0; hi < 2; hi++) {
                int[] x = build(h, -1, n, Math.min(lt, longest(tp)), Math.min(lp, pairs(tp)), hi > 0, false);
                if (score(x, c, l) > score(plays[w], c, l)) {
                    return x;
                }
            }
        }
        // The tractor is built only when the hand holds one as long as the lead's.
        int t = lt > 1 && longest(pc) >= lt ? lt : 0, r = Math.min(lp, pairs(pc));
        if (!mate) {
            int[] x = build(h, l, n, t, r, true, false);
            if (score(x, c, l) > score(plays[w], c, l)) {
                return x;
            }
        }
        // Otherwise cheap cards. Point cards are cheaper when the partner holds the trick.
        return build(h, l, n, t, r, false, mate);
    }

    // a tractor, else an ace, else the highest pair, else a low card of the longest plain suit
    private int[] lead(int[] h) {
        // The highest plain power: 11 when a level card among 3..A is skipped, else 12.
        int best = -1, most = 0, ace = levelRank > 2 && levelRank < 15 ? 11 : 12;
        for (int e = 3; e >= -1; e--) {
            int t = longest(levels(h, e));
            if (t > 1) {
                return build(h, e, 2 * t, t, t, true, false);
            }
        }
        for (int e = 3; e >= 0; e--) {
            if (top(h, e) == ace) {
                return build(h, e, 1, 0, 0, true, false);
            }
            if (inSuit(h, e) > most) {
                most = inSuit(h, e);
                best = e;
            }
        }
        for (int e = 3; e >= -1; e--) {
            if (pairs(levels(h, e)) > 0) {
                return build(h, e, 2, 1, 1, true, false);
            }
        }
        // With no plain card, best stays -1 and the lead comes from the trumps.
        return build(h, best, 1, 0, 0, false, false);
    }

    // n cards from h: a run of t pairs of suit e (t > 1), pairs up to r, single cards of e (highest or
    // cheapest first), then the cheapest others
    private int[] build(int[] h, int e, int n, int t, int r, boolean high, boolean mate) {
        int[] left = new int[96], pc = levels(h, e), x = new int[n];
        int k = 0;
        for (int i = 0; i < h.length; i++) {
            // Card values stay below 96 (big joker 94).
            left[h[i]]++;
        }
        if (t > 1) {
            int q = findRun(pc, t, !high);
            for (int i = 0; i < t; i++) {
                k = pair(left, pc, q - i, e, x, k);
            }
            r -= t;
        }
        for (; r > 0; r--) {
            k = pair(left, pc, findRun(pc, 1, !high), e, x, k);
        }
        while (k < n) {
            int b = 0, bc = 0;
            for (int v = 1; v < 96; v++) {
                if (left[v] > 0) {
                    // Cards of e come first (-1000): highest power first when high, else cheapest.
                    // On ties the lowest value wins.
                    int cv = es(v) == e ? (high ? -pw(v) : cost(v, mate)) - 1000 : cost(v, mate);
                    if (b == 0 || cv < bc) {
                        b = v;
                        bc = cv;
                    }
                }
            }
            x[k++] = b;
            left[b]--;
        }
        return x;
    }

    private int pair(int[] left, int[] pc, int q, int e, int[] x, int k) {
        for (int v = 1; v < 96; v++) {
            if (left[v] == 2 && es(v) == e && pw(v) == q) {
                x[k++] = v;
                x[k++] = v;
                left[v] = 0;
                // Lowering the power's count keeps the next findRun from picking it again.
                pc[q]--;
                break;
            }
        }
        return k;
    }

    // price of giving a card away: low plain cards first, points to the partner, trumps last
    private int cost(int v, boolean mate) {
        // A point card costs 9 more to an opponent and 9 less to the partner. Trumps add 100,
        // which is above any plain card.
        return pw(v) + (pt(v) > 0 ? (mate ? -9 : 9) : 0) + (es(v) < 0 ? 100 : 0);
    }

    // parts of a one-suit play, largest first: pairs << 5 | top power; single cards give their power
    private int[] shape(int[] x) {
        int[] pc = levels(x, es(x[0])), c = new int[x.length], cnt = new int[96];
        int n = 0;
        for (int t = longest(pc); t > 0; t = longest(pc)) {
            int q = findRun(pc, t, false);
            take(pc, q, t);
            // Two pairs topped at power 7 give 2 << 5 | 7 = 71. Powers stay below 32, so five bits
            // hold them.
            c[n++] = t << 5 | q;
        }
        for (int i = 0; i < x.length; i++) {
            cnt[x[i]]++;
        }
        for (int i = 0; i < x.length; i++) {
            if (cnt[x[i]] == 1) {
                c[n++] = pw(x[i]);
            }
        }
        int[] r = new int[n];
        System.arraycopy(c, 0, r, 0, n);
        return r;
    }

    // top power of the first part of x laid out like parts c, or -1 if x does not have that shape
    private int match(int[] x, int[] c) {
        int[] pc = levels(x, es(x[0]));
        int key = -1;
        for (int i = 0; i < c.length && c[i] >> 5 > 0; i++) {
            int t = c[i] >> 5, q = findRun(pc, t, false);
            if (q < 0) {
                return -1;
            }
            take(pc, q, t);
            key = key < 0 ? q : key;
        }
        // With no pair parts, the strength is x's highest card in its suit.
        return key < 0 ? top(x, es(x[0])) : key;
    }

    // highest (or lowest) top power of t pairs on consecutive powers, -1 if none
    private static int findRun(int[] pc, int t, boolean low) {
        for (int i = 1; i < 32; i++) {
            // q is the run's top, and powers below 1 never count. t = 0 returns at once.
            int q = low ? i : 32 - i, k = 0;
            while (k < t && q - k > 0 && pc[q - k] > 0) {
                k++;
            }
            if (k == t) {
                return q;
            }
        }
        return -1;
    }

    private static void take(int[] pc, int q, int t) {
        for (int i = 0; i < t; i++) {
            pc[q - i]--;
        }
    }

    private static int longest(int[] pc) {
        int t = 0;
        while (findRun(pc, t + 1, false) >= 0) {
            t++;
        }
        return t;
    }

    private static int pairs(int[] pc) {
        int n = 0;
        for (int i = 0; i < pc.length; i++) {
            n += pc[i];
        }
        return n;
    }

    // pairs per power among the cards of effective suit e
    private int[] levels(int[] cs, int e) {
        int[] pc = new int[32], cnt = new int[96];
        for (int i = 0; i < cs.length; i++) {
            // A pair counts on the second copy of a value. cs must hold positive values below 96.
            if (es(cs[i]) == e && ++cnt[cs[i]] == 2) {
                pc[pw(cs[i])]++;
            }
        }
        return pc;
    }

    private int top(int[] cs, int e) {
        int t = -1;
        for (int i = 0; i < cs.length; i++) {
            if (es(cs[i]) == e && pw(cs[i]) > t) {
                t = pw(cs[i]);
            }
        }
        return t;
    }

    private int inSuit(int[] cs, int e) {
        int n = 0;
        for (int i = 0; i < cs.length; i++) {
            n += es(cs[i]) == e ? 1 : 0;
        }
        return n;
    }

    // effective suit of all cards, -2 when mixed
    private int same(int[] x) {
        for (int i = 1; i < x.length; i++) {
            if (es(x[i]) != es(x[0])) {
                return -2;
            }
        }
        return es(x[0]);
    }

    // effective suit: -1 for trumps
    private int es(int c) {
        int s = suitOf(c);
        return s == trumpSuit ? -1 : s;
    }

    // rank within the effective suit, consecutive powers are adjacent ranks: plain 3..A (level skipped)
    // 1..11 or 12, then 2s, trump 2, level cards, trump level, small and big joker
    private int pw(int v) {
        int f = v & 15, s = v >> 4, lv = levelRank - 1, w = trumpSuit >= 0 ? 2 : 1;
        int p = lv >= 2 && lv <= 13 ? 11 : 12;
        if (s < 4 && f != lv && f != 1) {
            // Faces 2..13 map to powers 1..12, one less above the level face. At level 3, "4" is 1
            // and A is 11. 2s, level cards and jokers follow on consecutive powers: with a trump
            // suit 12, 13, 14, 15, 16, 17, and without one 12, 13, 14, 15.
            return f - 1 - (f > lv && lv >= 2 ? 1 : 0);
        }
        // At level 2 the 2s are the level cards and take the level powers.
        if (lv != 1) {
            if (f == 1 && s < 4) {
                return p + (s == trumpSuit ? 2 : 1);
            }
            p += w;
        }
        if (s < 4) {
            return p + (s == trumpSuit ? 2 : 1);
        }
        return p + (lv <= 13 ? w : 0) + s - 3;
    }

    private static int pt(int v) {
        int f = v & 15;
        // Face 4 is "5", 9 is "10" and 12 is "K", so two decks hold 200 points.
        return f == 4 ? 5 : f == 9 || f == 12 ? 10 : 0;
    }

    private static int pts(int[] cs) {
        int p = 0;
        for (int i = 0; cs != null && i < cs.length; i++) {
            p += pt(Math.abs(cs[i]));
        }
        return p;
    }

    private int copies(int seat, int v) {
        int n = 0;
        for (int i = 0; i < hands[seat].length; i++) {
            n += Math.abs(hands[seat][i]) == v ? 1 : 0;
        }
        return n;
    }

    // the seat's cards (only the selected ones when sel), as positive values
    private int[] cards(int seat, boolean sel) {
        int[] h = hands[seat], x = new int[h.length];
        int n = 0;
        for (int i = 0; i < h.length; i++) {
            if (sel ? h[i] < 0 : h[i] != 0) {
                x[n++] = Math.abs(h[i]);
            }
        }
        int[] r = new int[n];
        System.arraycopy(x, 0, r, 0, n);
        return r;
    }
}
