package app.scene;

import engine.core.ui.Dialogs;
import engine.core.ui.Game;
import engine.core.ui.TextBox;
import javax.microedition.lcdui.Graphics;

// Draws and handles input for the skill, item and button screens.
public final class GameBoard {
    public static boolean[] optionFlags = new boolean[6];
    private boolean confirmed;
    private boolean actionPending;
    private int actionType;
    private int gold = 0;
    private Item[] items;
    private Marker[] markers;
    private int lastKey = -1;
    private Player[] aiPlayers;
    private int prevState;
    private int phase3;
    private boolean busy;
    private int subState;
    private int returnState = -1;
    private boolean refreshNeeded = true;
    private GameHost host;
    private TextBox textBox = new TextBox();
    private int discardCount;
    private int pungCount;
    private int confirmState;
    private int cardChoice = -1;
    private int animOffset;
    private int listTop;
    private int cursor;
    private int[] seatXs;
    private int[] seatYs;
    private int page;
    private int lastItemIndex;
    private int descScroll;
    private int buttonIndex;
    private int upgradeRole;
    private int specialNumFocus;
    private int hintTile;
    private Board board;

    private void drawSkills(final Graphics gr) {
        final int W = 200;
        final int H = 280;
        GameBoard.drawPanelFrame(gr, 20, 20, W, H);
        final int showCount = this.aiPlayers[0].getSkills().length;
        final int txtW = 174;
        for (int i = 0; i < showCount; i++) {
            boolean active = this.aiPlayers[0].getSkills()[i].isEnabled();
            if (this.discardCount == i) {
                gr.setColor(0x4ac0ba);
                gr.fillRect(20 + 13, 20 + 15 + i * Game.lineHeight, txtW, Game.lineHeight);
            }
            gr.setColor(0x2d08cf);
            if (!active) {
                gr.setColor(0x737373);
            }
            gr.drawString(this.aiPlayers[0].getSkills()[i].getName(), 20 + 13, 20 + 15 + i * Game.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
            gr.setColor((active) ? 0x175c0d : 0xfa3a35);
            String str = (active) ? ((i == 2) ? "被动" : this.aiPlayers[0].getSkills()[i].getPrice() + "元宝") : "未开启";
            gr.drawString(str, 20 + 150, 20 + 15 + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        int dideY = 20 + 15 + showCount * Game.lineHeight + 10;
        int showY = 265 - showCount * Game.lineHeight - 25;
        // The description is set and laid out again only when the highlighted skill changes. The
        // cached cardChoice stops this from running every frame, and the scroll restarts from 0.
        if (this.cardChoice != discardCount) {
            this.cardChoice = discardCount;
            this.textBox.setText("说明："
                    + ((discardCount == 0) ? "只能在打牌前使用，"
                    : "") + this.aiPlayers[0].getSkills()[discardCount].getDescription());
            this.textBox.layout(txtW, 20 * Game.lineHeight);
            pungCount = 0;
        }
        // Scrolling starts only when the laid-out text is taller than the space left below the
        // list. showY shrinks as the skill count grows: with 4 skills and a line height of 16 it
        // is 265 - 64 - 25 = 176.
        final boolean needScroll = textBox.lineCount * Game.lineHeight > showY;
        gr.setClip(20 + 13, dideY, txtW, showY - 5);
        gr.setColor(0x0);
        // When scrolling, the text starts one line above the bottom of the visible area and moves
        // up by pungCount. It enters from the bottom instead of starting at the top.
        this.textBox.draw(20 + 13, dideY + ((needScroll) ? (showY - Game.lineHeight - this.pungCount) : 0), null, 0, Graphics.TOP | Graphics.LEFT);
        if (needScroll) {
            this.pungCount += 2;
            // The offset wraps to 0 once the whole text has risen past the top of the clip. That
            // happens after showY plus the text height, minus one line of travel.
            if (this.pungCount > showY + textBox.lineCount * Game.lineHeight - Game.lineHeight) {
                this.pungCount = 0;
            }
        }
        gr.setClip(0, 0, 240, 320);
        boolean active = this.aiPlayers[0].getSkills()[discardCount].isEnabled();
        GameHost.setLeftLabel((active) ? "使用" : "开启");
        GameHost.setRightLabel("返回");
        gr.drawImage(Assets.ImageBank.get(20), 120,
                319, Graphics.BOTTOM | Graphics.HCENTER);
        boolean dialogShowing = Dialogs.isShowing();
        if (!dialogShowing) {
            // State 10 is set after a success message. The message has to be dismissed, which this
            // branch waits for, before a queued skill action switches to state 13.
            if (this.confirmState == 10) {
                if (this.actionPending) {
                    GameBoard.this.setPendingState(13, true);
                }
                this.confirmState = 0;
                return;
            }
            // confirmState records which dialog produced this confirmation. 1 is the "open skill"
            // prompt, 2 is the "use skill" prompt and 3 is the suit choice.
            if (Dialogs.isConfirmed()) {
                Dialogs.close();
                if (this.confirmState == 1) {
                    GameBoard.this.setPendingState(33, true);
                    this.prevState = 37;
                    this.upgradeRole = this.aiPlayers[0].getRole();
                    this.hintTile = discardCount;
                    this.specialNumFocus = 1;
                    this.confirmState = 0;
                } else if (this.confirmState == 2) {
                    // Role 7's first skill needs a suit, so the flow moves on to state 3 and the
                    // suit is applied only after a choice is made. The price is still deducted
                    // below in this same pass.
                    if (this.aiPlayers[0].getRole() == 7 && discardCount == 0) {
                        Dialogs.showChoice("请选择花色", Assets.suitOptions);
                        this.confirmState = 3;
                    } else {
                        Dialogs.showMessage("使用成功。", 0xf);
                        this.confirmState = 10;
                    }
                    // Gold is taken as soon as the use is confirmed, before the per-role effect
                    // runs. A later cancel of the suit choice gives nothing back.
                    gold -= this.aiPlayers[0].getSkills()[discardCount].getPrice();
                    int j;
                    // Index 0 changes the suit or rank, index 1 changes the board points, index 2
                    // is passive and does nothing, and index 3 queues an action whose type is the
                    // role plus one.
                    switch (this.aiPlayers[0].getRole()) {
                        case 0:
                            j = discardCount;
                            switch (j) {
                                case 0:
                                    this.board.setSuit(3);
                                    startEffect(0);
                                    break;
                                case 1:
                                    this.board.setPoints(Math.max(0, this.board.points - 10));
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionType = 1;
                                    break;
                            }
                            break;
                        case 1:
                            j = discardCount;
                            switch (j) {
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
                                    this.actionType = 2;
                                    break;
                            }
                            break;
                        case 2:
                            j = discardCount;
                            switch (j) {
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
                                    this.actionType = 3;
                                    break;
                            }
                            break;
                        case 3:
                            j = discardCount;
                            switch (j) {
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
                                    this.actionType = 4;
                                    break;
                            }
                            break;
                        case 4:
                            j = discardCount;
                            switch (j) {
                                case 0:
                                    this.board.setSuit(-1);
                                    startEffect(0);
                                    break;
                                case 1:
                                    // Integer halving rounds down, so 5 points become 2. The
                                    // shifts for roles 6 and 7 below multiply by 2 and by 4 and
                                    // are not bounded.
                                    this.board.setPoints(this.board.points / 2);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionType = 5;
                                    break;
                            }
                            break;
                        case 5:
                            j = discardCount;
                            switch (j) {
                                case 0:
                                    // Rank wraps within 3..14: 14 + 1 goes to 3, and for role 6
                                    // below 3 - 1 goes to 14.
                                    this.board.setRank((this.board.rank + 1 > 14) ? 3 : this.board.rank + 1);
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
                                    this.actionType = 6;
                                    break;
                            }
                            break;
                        case 6:
                            j = discardCount;
                            switch (j) {
                                case 0:
                                    this.board.setRank((this.board.rank - 1 < 3) ? 14 : this.board.rank - 1);
                                    startEffect(1);
                                    break;
                                case 1:
                                    this.board.setPoints(this.board.points << 1);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionType = 7;
                                    break;
                            }
                            break;
                        case 7:
                            j = discardCount;
                            switch (j) {
                                case 0:
                                    Dialogs.showChoice("请选择花色", Assets.suitOptions);
                                    break;
                                case 1:
                                    this.board.setPoints(this.board.points << 2);
                                    startEffect(2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    this.actionPending = true;
                                    this.actionType = 8;
                                    break;
                            }
                            break;
                    }
                    // busy marks that a once-per-round skill has been used. The check below blocks
                    // indexes 0 and 1 while it is set.
                    this.busy = true;
                } else if (this.confirmState == 3) {
                    // The dialog index is shifted down by one when Board.skipFirstOption is set.
                    // The suit options then map onto suit numbers starting from the second entry.
                    this.board.setSuit(Dialogs.getSelection() + ((Board.skipFirstOption) ? -1 : 0));
                    Dialogs.showMessage("使用成功。", 0xf);
                    this.confirmState = 0;
                    startEffect(0);
                }
            }
            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameBoard.this.setPendingState(11, true);
                    // Leaving with phase3 at 36 clears the once-per-round flag.
                    if (this.phase3 == 36) {
                        this.busy = false;
                        return;
                    }
                    break;
                case 53:
                case -6:
                case -5:
                    if (this.aiPlayers[0].getSkills()[discardCount].isEnabled() == false) {
                        this.confirmState = 1;
                        Dialogs.showConfirm("该技能尚未开启，是否到升级中心进行开启？", "是", "否");
                        return;
                    }
                    {
                        int var = 0;
                        // Skill 0 may be used only when phase3 is 36, and skill 1 only when it is
                        // not. The order of the checks sets which refusal message is shown first.
                        if (discardCount == var && this.phase3 != 36) {
                            Dialogs.showMessage("此技能只能在打牌前使用。", 0xf);
                            return;
                        }
                    }
                    {
                        int var = 1;
                        if (discardCount == var && this.phase3 == 36) {
                            Dialogs.showMessage("此技能只能在打牌中使用。", 0xf);
                            return;
                        }
                    }
                    // The checks run in a fixed order: disabled, phase, already used, gold,
                    // passive. A disabled skill therefore always offers the upgrade prompt, even
                    // when gold is short.
                    if (this.busy && discardCount <= 1) {
                        Dialogs.showMessage("每局限用一次，本局不能再使用此技能了。", 0xf);
                        return;
                    }
                    if (this.gold < this.aiPlayers[0].getSkills()[discardCount].getPrice()) {
                        Dialogs.showMessage("元宝不足！", 0xf);
                        return;
                    }
                    if (discardCount == 2) {
                        Dialogs.showMessage("此技能为被动技能，自动生效。", 0xf);
                        return;
                    }
                    this.confirmState = 2;
                    Dialogs.showConfirm("是否使用此技能？", "是", "否");

                    break;
                case -2:
                case 56:
                    discardCount++;
                    // Moving past either end of the skill list wraps around to the other end.
                    if (discardCount > showCount - 1) {
                        this.discardCount = 0;
                    }
                    pungCount = 0;
                    break;
                case -1:
                case 50:
                    this.discardCount--;
                    if (this.discardCount < 0) {
                        this.discardCount = showCount - 1;
                    }
                    pungCount = 0;
                    break;
            }
        }
    }

    private void drawItems(final Graphics gr) {
        final int sx = 30;
        final int sy = 50;
        final int w = 180;
        final int h = 220;
        gr.setClip(sx, sy, w, h);
        gr.setColor(0xffffff);
        gr.fillRect(sx, sy, w, h);
        // Two line heights of the panel are kept free for the description. With h = 220 and a line
        // height of 20 that leaves 9 rows. The loop reads items[listTop + i] for every row, so the
        // array must hold at least listTop + showCount entries.
        final int showCount = (h - (Game.lineHeight << 1)) / Game.lineHeight;
        final int len = this.items.length;
        for (int i = 0; i < showCount; i++) {
            gr.setColor((this.cursor == this.listTop + i) ? 0xffff00 : 0);
            gr.drawString(this.items[this.listTop + i].getName(), 75, 50 + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
            gr.drawString("" + this.items[this.listTop + i].getCount(), 165, 50 + i * Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        gr.setColor(0);
        // The description starts just right of the panel and moves left 3 pixels per frame. It
        // restarts once it has travelled the panel width plus its own text width.
        gr.drawString(this.items[this.cursor].getDescription(), 200 + 10 - this.animOffset, 50 + (showCount + 1) * Game.lineHeight, Graphics.TOP | Graphics.LEFT);
        this.animOffset += 3;
        if (this.animOffset > 180 + Game.font.stringWidth(this.items[this.cursor].getDescription())) {
            this.animOffset = 0;
        }
        gr.setClip(0, 0, 240, 320);
        boolean dialogShowing = Dialogs.isShowing();
        if (!dialogShowing) {
            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameBoard.this.setPendingState(this.returnState, true);
                    return;
                case 53:
                case -6:
                case -5:
                    // lastKey stays -1 until an item is used. After that, further use on this
                    // screen is refused until it is reset elsewhere.
                    if (this.lastKey != -1) {
                        Dialogs.showMessage("不能再使用更多道具了！", 10);
                        return;
                    }
                    if (this.items[this.cursor].getCount() <= 0) {
                        Dialogs.showMessage("数量不足！", 10);
                        return;
                    }
                    this.lastKey = this.items[this.cursor].getId();
                    this.items[this.cursor].use(1);
                    Dialogs.showMessage("道具使用成功！", 10);

                    break;
                case -2:
                case 56:
                    // The cursor stops at the last item and does not wrap. listTop follows it only
                    // when the cursor leaves the visible window.
                    if (this.cursor < len - 1) {
                        this.cursor++;
                    }
                    if (this.cursor > this.listTop + showCount - 1) {
                        this.listTop++;
                    }
                    this.animOffset = 0;
                    break;
                case -1:
                case 50:
                    if (this.cursor > 0) {
                        this.cursor--;
                    }
                    if (this.cursor < this.listTop) {
                        this.listTop--;
                    }
                    this.animOffset = 0;
                    break;
            }
        }
    }

    private void drawSlots(final Graphics gr) {

        GameBoard.fillBackground(gr, 0);
        gr.drawImage(Assets.FontAssets.get(1), 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawLevelIcon(gr);
        gr.setColor(0);
        for (int i = 0; i < 6; i++) {
            // Items are shown six per page, so the slot at index i on a page is items[page * 6 +
            // i]. The array must hold at least page * 6 + 6 entries.
            this.items[this.page * 6 + i].draw(gr, this.seatXs[i], this.seatYs[i]);
            // The small per-slot y adjustments line the count up with each slot's artwork.
            GameBoard.drawNumber(gr, Assets.ImageBank.get(31), 8, this.items[this.page * 6 + i].getCount(), this.seatXs[i] + 20, this.seatYs[i] + 49 + ((i == 0) ? 4 : (i == 2) ? 1 : (i >= 3) ? 4 : 0), Graphics.HCENTER | Graphics.TOP);
            if (this.cursor == i) {
                // animOffset cycles through 0..5, so the pointer moves left by 0 or 1 pixel and
                // gives a small bounce.
                Game.drawImage(Assets.ImageBank.get(21), this.seatXs[i] + 23 -
                        this.animOffset / 3, this.seatYs[i] + 20, Graphics.TOP | Graphics.LEFT, 4);
            }

        }
        // The price-and-description text is laid out again only when the selected item index
        // changes. This keeps the layout work out of the per-frame path.
        if (this.lastItemIndex != this.page * 6 + this.cursor) {
            this.lastItemIndex = this.page * 6 + cursor;
            this.textBox.setText(
                    "|" + this.items[this.page * 6 + cursor].getPrice()
                    + "|元宝," + this.items[this.page * 6 + cursor].getDescription());
            this.textBox.layout(120, 320);
        }
        GameBoard.drawPanelFrame(gr, 45, 245, 150, 75);
        gr.setColor(0);
        gr.drawString(this.items[this.page * 6 + cursor].getName(), 120, 258, Graphics.HCENTER | Graphics.TOP);
        gr.setClip(45, 280, 150, 27);
        this.textBox.draw(45 + 15, 280 - this.descScroll + 75 - 48 - Game.lineHeight, null, 0, Graphics.LEFT | Graphics.TOP);
        gr.setClip(0, 0, 240, 320);
        descScroll++;
        // The description scrolls upward through the 27-pixel window. It wraps after the window
        // height plus every line but the last has gone by.
        if (descScroll >= 27 + Game.lineHeight * textBox.lineCount - Game.lineHeight) {
            descScroll = 0;
        }
        this.animOffset++;
        this.animOffset %= 6;
    }

    private void drawButtons(final Graphics gr) {

        this.drawSlots(gr);
        GameHost.setLeftLabel("确定");
        GameHost.setRightLabel("返回");
        GameBoard.drawPanelFrame(gr, 75, 125, 90, 70);
        for (int i = 0; i < Assets.buttonLabels.length; i++) {
            if (this.buttonIndex == i) {
                gr.setColor(0x944510);
                gr.fillRect(88, 125 + 13 + i * 22, 64, 22);
            }
            gr.setColor(0);
            if (this.buttonIndex == i) {
                gr.setColor(0xffff00);
            }
            gr.drawString(Assets.buttonLabels[i], 120, 125 + 13 + i * 22 + (22 - Game.lineHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        }

        boolean dialogShowing = Dialogs.isShowing();
        if (!dialogShowing) {
            if (this.confirmState == 10) {
                // Item id 17 queues action type 1 and goes to state 13 instead of starting the
                // round. lastKey is cleared so that the action is not triggered again.
                if (this.lastKey == 17) {
                    this.confirmed = true;
                    this.actionPending = true;
                    this.actionType = 1;
                    this.setPendingState(13, true);
                    this.lastKey = -1;
                } else {
                    startRound();
                }
                this.confirmState = 0;
                return;
            }
            if (Dialogs.isConfirmed()) {
                Dialogs.close();
                // A confirmation when the count is zero means the "buy?" prompt was answered. It
                // opens state 39 instead of using the item.
                if (this.items[this.page * 6 + this.cursor].getCount() <= 0) {
                    GameBoard.this.setPendingState(39, true);
                } else {
                    this.items[this.page * 6 + cursor].use(1);
                    this.lastKey = this.items[this.page * 6 + cursor].getId();
                    Dialogs.showMessage("使用成功！", 20);
                    this.confirmState = 10;
                }
            }
            switch (GameHost.mapKey(Game.keyCode)) {
                case -7:
                    GameBoard.this.setPendingState(this.returnState, true);
                    return;
                case 53:
                case -6:
                case -5:
                    switch (buttonIndex) {
                        case 0:
                            if (this.items[this.page * 6 + cursor].getCount() <= 0) {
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
                    // Only two buttons exist, so any up or down key switches between index 0 and
                    // 1.
                    buttonIndex = 1 - buttonIndex;
                    break;
            }
        }
    }
}
