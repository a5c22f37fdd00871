package app.scene;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.render.Primitives;
import engine.core.system.Game;
import engine.core.system.Menu;
import engine.core.ui.UiSprites;

public final class GameBoard {
    public static boolean[] optionFlags = new boolean[6];
    private boolean confirmed;
    private boolean actionPending;
    private int actionType;
    private int[][] bobOffsets;
    private int[][] cardGrid;
    private int gold;
    private int cursor2;
    private Cell[] items;
    private Card[] chests;
    private int lastKey;
    private Slot[] characters;
    private Slot[] aiPlayers;
    private byte[] teamSlots;
    private int menuRow;
    private int menuColumn;
    private int menuItemCount;
    private boolean menuVisible;
    private int cursor;
    private int pendingState;
    private int prevState;
    private boolean stateChanged;
    private CommandBar config;
    private Menu textBox;
    private int animTick;
    private static boolean enabled = true;
    private boolean hintVisible;
    private int hintScrollX;
    private int hintPauseTicks;
    private int dealTimer;
    private int playerCount;
    private int currentPlayer;
    private boolean menuOpen;
    private boolean helpOpen;
    private int maxRounds;
    private int bobPhase;
    private int discardCount;
    private int pungCount;
    private int roundCount;
    private int cardChoice;
    private int claimX;
    private int claimY;
    private int resultTimer;
    private int resultType;
    private int scoreDelta;
    private int teamCount;
    private int rankIndex;
    private int exp;
    private int expGain;
    private int selectedButton;
    private int[] slotX;
    private int[] slotY;
    private int buttonFrame;
    private int levelReq;
    private int shopIndex;
    private int shopPage;
    private int shopQuantity;
    private int priceTotal;
    private int listOffset;
    private int listIndex;
    private int popupTimer;
    private int popupType;
    private int messageId;
    private int messageTimer;
    private String messageText;
    private String titleText;
    private String detailText;
    private boolean messageShown;
    private boolean confirmShown;
    private int panelY;
    private int panelHeight;
    private int slideOffset;
    private int effectFrame;
    private int effectTimer;
    private int effectType;
    private int effectCount;
    private boolean paused;
    private int pauseMenuIndex;
    private int settingIndex;
    private static int volume;
    private int helpPage;
    private static boolean soundOn;
    private int loadingStep;
    private int loadingProgress;
    private int rewardIndex;
    private int rewardAmount;
    private boolean rewardShown;
    private int lotteryIndex;
    private int lotteryTimer;
    private int lotterySpeed;
    private boolean lotteryRunning;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private boolean flashOn;
    private int upgradeIndex;
    private int upgradeLevel;
    private int[] upgradeCosts;
    private byte[] upgradeData;
    private int fadeAlpha;
    private int fadeTarget;
    private String tipText;
    private String nameText;
    private int textSpeed;
    private SpriteRenderer spriteRenderer;
    private Board board;
    private int tradeIndex;
    private int tradePage;
    private int tradeCount;
    private int tradePrice;
    private int loungeIndex;
    private int loungePage;
    private int tableIndex;
    private int arenaIndex;
    private int arenaPage;
    private int roomIndex;
    private int roomPage;
    private int matchTimer;
    private int[] cardCounts;
    private boolean[] cardOwned;
    private int[] handX;
    private int[] handY;
    private int[] scoreList;
    private int[] rankList;
    private int[] winList;
    private int[] loseList;
    private int[] drawList;
    private int recordIndex;
    private int[] seatPoints;
    private int[] menuOrder;
    private int[] avatarPoints;
    private int[] badgePoints;
    private int[] tipBounds;
    private int[] bounceOffsets;
    private int[] iconPoints;

    public GameBoard(CommandBar config) {
        gold = 0;
        lastKey = -1;
        pendingState = -1;
        prevState = -1;
        stateChanged = true;
        textBox = new Menu();
        hintVisible = true;
        playerCount = 3;
        maxRounds = 6;
        cardChoice = -1;
        String[] strArr = {"对战广场", "升级中心", "交易大厅", "明星休息室"};
        strArr = new String[]{"菜鸟场", "专业场", "高手场", "大师场"};
        selectedButton = -1;
        slotX = new int[]{29, 84, 142, 33, 86, 141};
        slotY = new int[]{98, 91, 81, 177, 165, 154};
        levelReq = -1;
        strArr = new String[]{"白萝卜卡", "青萝卜卡", "胡萝卜卡", "玉米卡", "土豆卡", "茄子卡", "番茄卡", "扁豆卡", "辣椒卡", "南瓜卡", "草莓卡", "西瓜卡", "香蕉卡", "桃子卡", "橙子卡", "葡萄卡", "石榴卡", "苹果卡"};
        shopQuantity = 1;
        messageId = -1;
        messageText = "";
        titleText = "";
        detailText = "";
        messageShown = false;
        confirmShown = false;
        panelY = 0;
        panelHeight = 114;
        slideOffset = 0;
        effectFrame = 0;
        effectTimer = 0;
        effectType = -1;
        effectCount = 0;
        loadingStep = 0;
        strArr = new String[]{"继续游戏", "游戏设置", "帮助关于", "返回主菜单"};
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        flashTimer = 0;
        fadeAlpha = 0;
        fadeTarget = 255;
        tipText = "";
        nameText = "";
        textSpeed = 20;
        tradeIndex = 0;
        tradePage = 0;
        tradeCount = 0;
        tradePrice = 0;
        arenaIndex = 0;
        arenaPage = 0;
        roomIndex = 0;
        roomPage = 0;
        matchTimer = 0;
        seatPoints = new int[]{15401075, 12583087, 9830515, 12582967};
        int[] iArr = new int[]{9765016, 8126482, 1704121, 8126750};
        menuOrder = new int[]{4, -1, 0, 1, 2, 3};
        avatarPoints = new int[]{15728750, 21889134, 12124322, 12124367, 10485870, 8519791, 12124223, 12124178};
        iArr = new int[]{9699481, 21627033, 5963862, 5963794, 3604633, 1048729, 5963994, 5964063};
        badgePoints = new int[]{15401075, 12583087, 9830515, 12582967};
        iArr = new int[]{9371808, 5832788, 2883744, 5832944};
        tipBounds = new int[]{1, 255, 215, 80, 95, 25, 4, 80};
        iArr = new int[]{7, 162, 7, 62, 186, 1, 294, 62};
        bounceOffsets = new int[]{0, 0, -3, 4, -8, -1};
        iconPoints = new int[]{14549045, 4456485, 1048629};
        iArr = new int[]{1114236, 7208990, 19333247};
        this.config = config;
        // The board starts by queuing state 2. The text box is set up after this call.
        setPendingState(2, true);
        Calendar.getInstance();
        textBox.setColor(0, 16711680);
        // Text given to textBox uses '|' as its line delimiter.
        textBox.setDelimiter('|');
    }

    /**
     * Each asset group is released in turn, so any image fetched after this call must be loaded
     * again.
     */
    public static void releaseImages() {
        Assets.BoardAssets.release();
        Assets.TileAssets.release();
        Assets.EffectAssets.release();
        Assets.UiAssets.release();
        Assets.ImageBank.release();
        Assets.FontAssets.release();
        UiSprites.PanelAssets.release();
    }

    private void mapWallToHand() {
        // aiPlayers positions 0 to 3 take characters 0, 5, 7 and 3 respectively.
        aiPlayers[0] = characters[0];
        aiPlayers[2] = characters[7];
        aiPlayers[1] = characters[5];
        aiPlayers[3] = characters[3];
    }

    public final void initTiles() {
        characters = new Slot[8];
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new Slot((byte) i);
        }
        aiPlayers = new Slot[4];
        // This must run after characters is filled. aiPlayers holds the same Slot objects, not
        // copies, so ownership changes show through both arrays.
        mapWallToHand();
        items = new Cell[19];
        for (int i2 = 0; i2 < items.length; i2++) {
            items[i2] = new Cell(i2);
        }
        for (int i = 0; i < characters.length; i++) {
            // Saved flag block 257 holds one ownership flag per character, indexed by character
            // number.
            characters[i].setOwned(Game.readFlag(257, i) == 1);
        }
        // The first character is always available
        if (!characters[0].isOwned()) {
            characters[0].setOwned(true);
            Game.writeFlag(1, 257, 0);
            Game.save();
        }
        for (int i2 = 0; i2 < characters.length; i2++) {
            for (int i = 0; i < characters[i2].getCards().length; i++) {
                // Card flags in block 385 are stored character by character. Entry (cards per
                // character * character) + card is used, so every character must have the same
                // card count for the indexes not to overlap.
                characters[i2].getCards()[i].setOwned(Game.readFlag(385, (characters[i2].getCards().length * i2) + i) == 1);
            }
        }
        for (int i2 = 0; i2 < items.length; i2++) {
            // Block 1025 stores one count per item, for items 0 to 18.
            items[i2].setCount(Game.readFlag(1025, i2));
        }
    }

    public static void drawTileFrame(Graphics graphics, int i, int i2, int i3, int i4) {
        Image image = Assets.ImageBank.get(2);
        // i4 selects the draw mode: plain draw, Game.blitAnchored, or Game.blitFrame with
        // transform 5 or 6. Any other value draws nothing.
        switch (i4) {
            case 0:
                graphics.drawImage(image, i, i2, i3);
                return;
            case 1:
                Game.blitAnchored(image, i, i2, i3);
                return;
            case 2:
                Game.blitFrame(image, i, i2, i3, 5);
                return;
            case 3:
                Game.blitFrame(image, i, i2, i3, 6);
                return;
            default:
                return;
        }
    }

    private static void drawTileBack(Graphics graphics, int i, int i2, int i3, int i4) {
        Image image = Assets.ImageBank.get(3);
        switch (i4) {
            case 0:
                // Anchor 3 is HCENTER|VCENTER, so the tile back is always centred on (i, i2),
                // unlike drawTileFrame, which takes its anchor from the caller.
                graphics.drawImage(image, i, i2, 3);
                return;
            case 1:
                Game.blitAnchored(image, i, i2, 3);
                return;
            case 2:
                Game.blitFrame(image, i, i2, 3, 5);
                return;
            case 3:
                Game.blitFrame(image, i, i2, 3, 6);
                return;
            default:
                return;
        }
    }

    public static void drawPanelFrame(Graphics graphics, int i, int i2, int i3, int i4) {
        graphics.setColor(15923640);
        // The interior fill is inset 11 pixels on each side and 10 pixels top and bottom. The edge
        // lines below depend on these insets, so change them together.
        graphics.fillRect(i + 11, i2 + 10, i3 - 22, i4 - 20);
        graphics.setColor(4861209);
        graphics.fillRect(i + 15, i2 + 6, i3 - 30, 1);
        // The vertical edges start 30 pixels down and span i4 - 44 pixels, so the panel needs i3
        // of at least 30 and i4 of at least 44 for the lengths to stay non-negative.
        graphics.fillRect(i + 5, i2 + 30, 1, i4 - 44);
        graphics.fillRect(i + 15, (i2 + i4) - 6, i3 - 30, 1);
        graphics.fillRect((i + i3) - 6, i2 + 30, 1, i4 - 44);
        graphics.setColor(11699007);
        graphics.fillRect(i + 15, i2 + 7, i3 - 30, 1);
        graphics.fillRect(i + 6, i2 + 30, 1, i4 - 44);
        graphics.fillRect((i + i3) - 7, i2 + 30, 1, i4 - 44);
        graphics.setColor(16171365);
        graphics.fillRect(i + 15, (i2 + i4) - 7, i3 - 30, 1);
        graphics.setColor(9520663);
        graphics.fillRect(i + 15, i2 + 8, i3 - 30, 1);
        graphics.fillRect(i + 7, i2 + 30, 4, i4 - 44);
        graphics.fillRect(i + 15, ((i2 + i4) - 8) - 1, i3 - 30, 2);
        graphics.fillRect((i + i3) - 11, i2 + 30, 4, i4 - 44);
        graphics.setColor(6368525);
        graphics.fillRect(i + 15, i2 + 9, i3 - 30, 1);
        graphics.fillRect(i + 15, ((i2 + i4) - 8) - 2, i3 - 30, 1);
        graphics.setColor(11710783);
        graphics.fillRect(i + 15, i2 + 10, i3 - 30, 1);
        graphics.fillRect(i + 11, i2 + 30, 1, i4 - 44);
        graphics.fillRect(i + 15, ((i2 + i4) - 8) - 3, i3 - 30, 1);
        graphics.fillRect((i + i3) - 12, i2 + 30, 1, i4 - 44);
        // The corner images are read through ImageBank.lastImage, so each get call must come
        // directly before the draws that use its image.
        Assets.ImageBank.get(9);
        // The anchors 20, 24, 36 and 40 are the MIDP TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
        // BOTTOM|RIGHT combinations, which pin each corner image to its own panel corner.
        graphics.drawImage(Assets.ImageBank.lastImage, i, i2, 20);
        Game.blitAnchored(Assets.ImageBank.lastImage, i + i3, i2, 24);
        Assets.ImageBank.get(8);
        graphics.drawImage(Assets.ImageBank.lastImage, i + 3, i2 + i4, 36);
        Game.blitAnchored(Assets.ImageBank.lastImage, (i + i3) - 3, i2 + i4, 40);
    }

    private static void fillBackground(Graphics graphics, int i) {
        graphics.setColor(i);
        // This covers the full 240x320 screen that the layout code assumes throughout.
        graphics.fillRect(0, 0, 240, 320);
    }

    private void drawIntroScroll(Graphics graphics) {
        if (!enabled) {
            return;
        }
        // Between two passes the hint stays hidden for a random number of frames
        if (!hintVisible) {
            // The limit is drawn again every frame rather than once per pause, so the hidden time
            // varies and is not a fixed span between 500 and 3000 frames.
            hintPauseTicks++;
            if (hintPauseTicks >= Game.randomRange(500, 3000)) {
                hintVisible = true;
                hintPauseTicks = 0;
            }
            return;
        }
        drawRect(0, 36, 240, Game.fontHeight, 16777215, 60);
        graphics.setColor(14430745);
        // The text enters at the right screen edge, at x = 240 - hintScrollX, and moves left 2
        // pixels per frame.
        graphics.drawString("1、3键可以快速切换花色。     0键可以让电脑推荐出牌。     按住8键可以全览手牌。", 240 - hintScrollX, 36, 20);
        hintScrollX += 2;
        // A pass ends only once the whole string has cleared the left edge, which is 240 plus its
        // width in the current font. The hint is then hidden and the next pause begins.
        if (hintScrollX > 240 + Game.font.stringWidth("1、3键可以快速切换花色。     0键可以让电脑推荐出牌。     按住8键可以全览手牌。")) {
            hintScrollX = 0;
            hintVisible = false;
        }
    }

    private void drawPlayerMenu(Graphics graphics) {
        // The hand panel is shown only on screens 56 and -2.
        if (Game.screen == 56 || Game.screen == -2) {
            drawTileGroups(graphics, 0);
        }
    }

    // Lists the player's hand in rows of ten: suitless cards first, then the current suit, then the remaining suits
    private void drawTileGroups(Graphics graphics, int i) {
        // Cards are laid out in rows of ten, 14 pixels apart horizontally and 30 pixels apart
        // vertically, starting at (13, 68). Empty slots (value 0 or less) in row 0 of board.tiles
        // are skipped, and the loop covers both hand and meld counts.
        drawPanelFrame(graphics, 0, 55, 240, 210);
        int i2 = 13;
        int i3 = 68;
        int i4 = board.handCount + board.meldCount;
        int i5 = 0;
        int i6 = 0;
        for (int i7 = 0; i7 < i4; i7++) {
            if (board.tiles[0][i7] > 0 && board.suitOf(board.tiles[0][i7]) == -1) {
                i5++;
                // Cards with a value below 4 use their face minus one as the sprite column. Any
                // other value uses column 13, with variant 1 for value 4 and 0 otherwise. The same
                // rule repeats in each group below.
                if (board.valueOf(board.tiles[0][i7]) < 4) {
                    spriteRenderer.drawTile(graphics, i2, i3, board.valueOf(board.tiles[0][i7]), board.faceOf(board.tiles[0][i7]) - 1);
                } else {
                    spriteRenderer.drawTile(graphics, i2, i3, board.valueOf(board.tiles[0][i7]) == 4 ? 1 : 0, 13);
                }
                // When a row reaches ten cards it has already moved down, so the step after the
                // loop only adds a row for a group that stopped partway through. For example, 4
                // cards move y from 68 to 98, and exactly 10 cards also end at 98.
                if (i5 == 10) {
                    i2 = 13;
                    i3 += 30;
                } else {
                    i2 += 14;
                }
            }
        }
        int i7 = 13;
        if (i5 > 0 && i5 != 10) {
            i3 += 30;
        }
        boolean[] zArr = {true, true, true, true};
        // With no current suit, suit 0 is listed first. The flags in zArr then take each remaining
        // suit in ascending order, so all four suits appear exactly once after the suitless group.
        int i8 = board.currentSuit == -1 ? 0 : board.currentSuit;
        for (int i9 = 0; i9 < i4; i9++) {
            if (board.tiles[0][i9] > 0 && board.suitOf(board.tiles[0][i9]) == i8) {
                i6++;
                if (board.valueOf(board.tiles[0][i9]) < 4) {
                    spriteRenderer.drawTile(graphics, i7, i3, board.valueOf(board.tiles[0][i9]), board.faceOf(board.tiles[0][i9]) - 1);
                } else {
                    spriteRenderer.drawTile(graphics, i7, i3, board.valueOf(board.tiles[0][i9]) == 4 ? 1 : 0, 13);
                }
                if (i6 == 10) {
                    i7 = 13;
                    i3 += 30;
                } else {
                    i7 += 14;
                }
            }
        }
        int i9 = 13;
        if (i6 > 0 && i6 != 10) {
            i3 += 30;
        }
        // Clearing the suit just drawn and taking the lowest index still set picks the next group.
        // For example, if the current suit is 2, the order is 2, 0, 1, 3.
        zArr[i8] = false;
        for (int i10 = 0; i10 < zArr.length; i10++) {
            if (zArr[i10]) {
                i8 = i10;
                break;
            }
        }
        int i10 = 0;
        for (int i11 = 0; i11 < i4; i11++) {
            if (board.tiles[0][i11] > 0 && board.suitOf(board.tiles[0][i11]) == i8) {
                i10++;
                if (board.valueOf(board.tiles[0][i11]) < 4) {
                    spriteRenderer.drawTile(graphics, i9, i3, board.valueOf(board.tiles[0][i11]), board.faceOf(board.tiles[0][i11]) - 1);
                } else {
                    spriteRenderer.drawTile(graphics, i9, i3, board.valueOf(board.tiles[0][i11]) == 4 ? 1 : 0, 13);
                }
                if (i10 == 10) {
                    i9 = 13;
                    i3 += 30;
                } else {
                    i9 += 14;
                }
            }
        }
        int i11 = 13;
        if (i10 > 0 && i10 != 10) {
            i3 += 30;
        }
        zArr[i8] = false;
        for (int i12 = 0; i12 < zArr.length; i12++) {
            if (zArr[i12]) {
                i8 = i12;
                break;
            }
        }
        int i12 = 0;
        for (int i13 = 0; i13 < i4; i13++) {
            if (board.tiles[0][i13] > 0 && board.suitOf(board.tiles[0][i13]) == i8) {
                i12++;
                if (board.valueOf(board.tiles[0][i13]) < 4) {
                    spriteRenderer.drawTile(graphics, i11, i3, board.valueOf(board.tiles[0][i13]), board.faceOf(board.tiles[0][i13]) - 1);
                } else {
                    spriteRenderer.drawTile(graphics, i11, i3, board.valueOf(board.tiles[0][i13]) == 4 ? 1 : 0, 13);
                }
                if (i12 == 10) {
                    i11 = 13;
                    i3 += 30;
                } else {
                    i11 += 14;
                }
            }
        }
        int i13 = 13;
        if (i12 > 0 && i12 != 10) {
            i3 += 30;
        }
        zArr[i8] = false;
        for (int i14 = 0; i14 < zArr.length; i14++) {
            if (zArr[i14]) {
                i8 = i14;
                break;
            }
        }
        int i14 = 0;
        for (int i15 = 0; i15 < i4; i15++) {
            if (board.tiles[0][i15] > 0 && board.suitOf(board.tiles[0][i15]) == i8) {
                i14++;
                if (board.valueOf(board.tiles[0][i15]) < 4) {
                    spriteRenderer.drawTile(graphics, i13, i3, board.valueOf(board.tiles[0][i15]), board.faceOf(board.tiles[0][i15]) - 1);
                } else {
                    spriteRenderer.drawTile(graphics, i13, i3, board.valueOf(board.tiles[0][i15]) == 4 ? 1 : 0, 13);
                }
                if (i14 == 10) {
                    i13 = 13;
                    i3 += 30;
                } else {
                    i13 += 14;
                }
            }
        }
    }

    private void drawBottomBar() {
        Image image = Assets.ImageBank.get(27);
        int width = image.getWidth();
        int height = image.getHeight();
        // The image holds two halves side by side. The left half is always drawn at the
        // bottom-left of the 240x320 screen.
        Game.blitRegion(image, 0, 320 - height, 0, 0, width / 2, height);
        if (config.mode == 0) {
            return;
        }
        // The right half appears only when config.mode is not 0 and cursor is 11.
        if (cursor != 11) {
            return;
        }
        Game.blitRegion(image, 240 - (width / 2), 320 - height, width / 2, 0, width / 2, height);
    }

    // Draws i2 centred on i3 using a strip of digit glyphs, each i pixels wide
    private static void drawNumber(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5) {
        // With no digit image, nothing is drawn.
        if (image != null) {
            String stringBuffer = new StringBuffer().append(i2).append("").toString();
            int length = stringBuffer.length();
            stringBuffer = new StringBuffer().append(i2).append("").toString();
            int height = image.getHeight();
            // Each glyph takes i + 1 pixels, so the number is centred on i3. For example, 3 digits
            // at width 7 span 24 pixels and start at i3 - 12.
            int i6 = i3 - ((length * (i + 1)) / 2);
            for (int i7 = 0; i7 < length; i7++) {
                // The strip holds the digits 0 to 9 side by side, and digit d is cut from x = d *
                // i.
                Game.blitRegion(image, i6 + (i7 * (i + 1)), i4, Integer.parseInt(stringBuffer.substring(i7, Math.min(i7 + 1, length))) * i, 0, i, height);
            }
        }
    }

    private static void drawRect(int i, int i2, int i3, int i4, int i5, int i6) {
        // A sixth argument of zero or less draws nothing, so callers can fade the rectangle out by
        // passing 0.
        if (i6 > 0) {
            Primitives.drawRect(i, i2, i3, i4, i5, i6);
        }
    }

    private void drawLevelIcon(Graphics graphics) {
        if (config.mode == 1) {
            // The level icon and the gold count are drawn only in config.mode 1. Anchor 17 is
            // TOP|HCENTER, and both are centred on x = 30.
            graphics.drawImage(Assets.ImageBank.get(25), 30, 1, 17);
            drawNumber(graphics, Assets.ImageBank.get(30), 7, gold, 30, 15, 17);
        }
    }
}
