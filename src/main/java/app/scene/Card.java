package app.scene;

import lib.engine.core.Game;

public final class Card implements StageCosts {

    private byte type;
    private boolean dropped;
    private int dropType;
    private int dropNum;

    /**
     * One draw from Game.random(0, 99) decides the drop. dropType -1 means dropNum is a plain
     * amount; otherwise dropNum is the count for that type. A type outside 0 to 3 leaves both at
     * 0.
     */
    public Card(byte type) {
        this.type = type;
        int i = Game.random(0, 99);
        switch (this.type) {
            case 0:
                if (i < 75) {
                    dropType = -1;
                    dropNum = i < 30 ? 5 : i < 50 ? 10 : i < 65 ? 30 : 50;
                    break;
                } else {
                    // Five-point bands give types 0 to 4 with counts 5 down to 1. For example, i =
                    // 83 gives type 1, count 4.
                    dropType = (i - 75) / 5;
                    dropNum = 5 - dropType;
                }
                break;
            case 1:
                if (i < 70) {
                    dropType = -1;
                    dropNum = i < 25 ? 10 : i < 45 ? 30 : i < 60 ? 50 : 100;
                    break;
                } else {
                    // The top five values give type 18. Below that, bands give types 5 to 9 with
                    // counts 5 down to 1; for example, i = 78 gives type 6, count 4.
                    dropType = i >= 95 ? 18 : (i - 70) / 5 + 5;
                    dropNum = i >= 95 ? 1 : 10 - dropType;
                }
                break;
            case 2:
                if (i < 70) {
                    dropType = -1;
                    dropNum = i < 25 ? 50 : i < 45 ? 100 : i < 60 ? 300 : 500;
                    break;
                } else {
                    dropType = i >= 95 ? 18 : (i - 70) / 5 + 10;
                    dropNum = i >= 95 ? 2 : 1;
                }
                break;
            case 3:
                if (i < 80) {
                    dropType = -1;
                    dropNum = i < 40 ? 500 : i < 65 ? 1000 : i < 75 ? 3000 : 5000;
                    break;
                } else {
                    // Values 80 to 94 give types 15 to 17 with count 1. Here type 18 carries a
                    // count of 3.
                    dropType = i >= 95 ? 18 : (i - 80) / 5 + 15;
                    dropNum = i >= 95 ? 3 : 1;
                }
                break;
        }

        dropped = false;
        new StringBuffer().append("dropType = ").append(dropType).toString();
        new StringBuffer().append("dropNum = ").append(dropNum).toString();
    }

    public final void draw(int cardX, int cardY) {
        // Frame 10 holds two 30x25 cells side by side, and the right one is shown once the card is
        // dropped.
        Game.drawRegion(Resources.effSheet.getImage(10), cardX, cardY, dropped ? 30 : 0, 0, 30, 25);
    }

    public final int getDropType() {
        return dropType;
    }

    public final int getDropNum() {
        return dropNum;
    }

    public final boolean isDropped() {
        return dropped;
    }

    public final void markDropped() {
        dropped = true;
    }
}
