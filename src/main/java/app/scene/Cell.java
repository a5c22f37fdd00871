package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item: 0 to 17 are the cards sold in the shop (used before a hand), 18 is the skill
 * capsule. The count is saved as one byte per item.
 */
public final class Cell {
    /**
     * names, prices and descriptions are parallel and indexed by id 0..18. Any other id throws on
     * lookup.
     */
    private static final String[] names = {
            "白萝卜卡", "青萝卜卡", "胡萝卜卡", "玉米卡", "土豆卡", "茄子卡", "番茄卡", "扁豆卡", "辣椒卡",
            "南瓜卡", "草莓卡", "西瓜卡", "香蕉卡", "桃子卡", "橙子卡", "葡萄卡", "石榴卡", "苹果卡", "技能胶囊"
    };
    // Unit price in gold.
    private static final int[] prices = {
            20, 30, 40, 50, 60, 80, 100, 120, 150, 200, 300, 400, 500, 600, 800, 1000, 1500, 3000, 500
    };
    // Items 0 to 16 rig the next deal (GameBoard startRound), 17 wins the next hand.
    private static final String[] descriptions = {
            "使用后下一局发牌必得2张5。",
            "使用后下一局发牌必得2张10。",
            "使用后下一局发牌必得2张K。",
            "使用后下一局发牌必得2张A。",
            "使用后下一局能摸到一手好牌。",
            "使用后下一局发牌必得4张5。",
            "使用后下一局发牌必得4张10。",
            "使用后下一局发牌必得4张K。",
            "使用后下一局发牌必得4张A。",
            "使用后下一局能摸到一手更好的牌。",
            "使用后下一局发牌必得全部8张5。",
            "使用后下一局发牌必得全部8张10。",
            "使用后下一局发牌必得全部8张K。",
            "使用后下一局发牌必得全部8张A。",
            "使用后下一局能摸到一手很好的牌。",
            "使用后下一局能摸到一手极好的牌。",
            "使用后下一局能摸到一手最好的牌。",
            "使用后直接赢得下一局。",
            "开启角色技能时消耗，可以砸宝箱获得。"
    };

    private int id;
    /**
     * Kept in the save as one byte, but use and add change it without bounds.
     */
    private int count;

    public Cell(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void use(int n) {
        setCount(count - n);
    }

    public final void add(int n) {
        setCount(count + n);
    }

    public final String getName() {
        return names[id];
    }

    public final int getPrice() {
        return prices[id];
    }

    public final String getDescription() {
        return descriptions[id];
    }

    /**
     * Draws the item icon (prop pack image id) with its top-left corner at x, y.
     */
    public final void draw(Graphics g, int x, int y) {
        Image image = Resources.propSheet.getImage(id);
        // An icon missing from the prop sheet is skipped.
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
