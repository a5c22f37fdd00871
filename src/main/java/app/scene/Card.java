package app.scene;

import lib.engine.core.Game;

public final class Card implements StageCosts {

    private byte room;
    private boolean opened;
    private int dropType;
    private int dropNum;

    /**
     * One draw from Game.random(0, 99) decides the drop. dropType -1 means dropNum is a plain
     * amount; otherwise dropNum is the count for that type. A room outside 0 to 3 leaves both at
     * 0.
     */
    public Card(byte room) {
        this.room = room;
        int roll = Game.random(0, 99);
        switch (this.room) {
            case 0:
                if (roll < 75) {
                    dropType = -1;
                    dropNum = roll < 30 ? 5 : roll < 50 ? 10 : roll < 65 ? 30 : 50;
                    break;
                } else {
                    // Five-point bands give types 0 to 4 with counts 5 down to 1. For example, roll =
                    // 83 gives type 1, count 4.
                    dropType = (roll - 75) / 5;
                    dropNum = 5 - dropType;
                }
                break;
            case 1:
                if (roll < 70) {
                    dropType = -1;
                    dropNum = roll < 25 ? 10 : roll < 45 ? 30 : roll < 60 ? 50 : 100;
                    break;
                } else {
                    // The top five values give type 18. Below that, bands give types 5 to 9 with
                    // counts 5 down to 1; for example, roll = 78 gives type 6, count 4.
                    dropType = roll >= 95 ? 18 : (roll - 70) / 5 + 5;
                    dropNum = roll >= 95 ? 1 : 10 - dropType;
                }
                break;
            case 2:
                if (roll < 70) {
                    dropType = -1;
                    dropNum = roll < 25 ? 50 : roll < 45 ? 100 : roll < 60 ? 300 : 500;
                    break;
                } else {
                    dropType = roll >= 95 ? 18 : (roll - 70) / 5 + 10;
                    dropNum = roll >= 95 ? 2 : 1;
                }
                break;
            case 3:
                if (roll < 80) {
                    dropType = -1;
                    dropNum = roll < 40 ? 500 : roll < 65 ? 1000 : roll < 75 ? 3000 : 5000;
                    break;
                } else {
                    // Values 80 to 94 give types 15 to 17 with count 1. Here type 18 carries a
                    // count of 3.
                    dropType = roll >= 95 ? 18 : (roll - 80) / 5 + 15;
                    dropNum = roll >= 95 ? 3 : 1;
                }
                break;
        }

        opened = false;
    }

    public final void draw(int x, int y) {
        // Frame 10 holds two 30x25 cells side by side, and the right one is shown once the chest is
        // opened.
        Game.drawRegion(Resources.effSheet.getImage(10), x, y, opened ? 30 : 0, 0, 30, 25);
    }

    public final int getDropType() {
        return dropType;
    }

    public final int getDropNum() {
        return dropNum;
    }

    public final boolean isOpened() {
        return opened;
    }

    public final void markOpened() {
        opened = true;
    }
}
