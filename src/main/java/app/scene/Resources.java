/*
 * Holds shared assets in static fields: resource packs, a role animation, text boxes built from
 * the raw pack, and fixed label tables. loadScene loads them by tag. Tag 0 builds the raw pack and
 * the text boxes from its entries, tag 1 loads the eff, prop, map and ui packs, and tag 2 loads
 * the role animation, a pack stored in Assets.newSheet, and the bg, pai, choose and head packs.
 * Other classes read these fields directly, so a pack stays null until some code loads it.
 */
package app.scene;

import lib.engine.core.Menu;
import lib.engine.ui.Animation;
import lib.engine.data.Assets;
import lib.engine.resource.ResourcePack;

public final class Resources {
    /**
     * GameCanvas loads and releases this one itself; loadScene does not touch it.
     */
    public static ResourcePack logoSheet;
    public static ResourcePack bgSheet;
    public static ResourcePack chooseSheet;
    public static ResourcePack uiSheet;
    public static ResourcePack cardSheet;
    public static ResourcePack headSheet;
    public static ResourcePack propSheet;
    public static ResourcePack effSheet;
    public static ResourcePack mapSheet;

    public static Animation roleData;

    /**
     * Built from raw entries 7 to 14, one box for each entry.
     */
    public static Menu chatLines[];
    public static Menu fontSprite;
    public static Menu skillTexts;

    public static final String useBuyLabels[] = {"使用", "购买"};
    public static final String roomNames[] = new String[] {"菜鸟场", "专业场", "高手场", "大师场"};
    public static final String roomDescriptions[] = new String[] {
            "相当于初级难度，每局比赛花费1元宝报名费，获胜会获得较少奖励，并有开宝箱设定。",
            "相当于中级难度，每局比赛花费10元宝报名费，获胜会获得较多奖励，并有开宝箱设定。",
            "相当于高级难度，每局比赛花费100元宝报名费，获胜会获得大量奖励，并有开宝箱设定。",
            "相当于最高难度，每局比赛花费1000元宝报名费，获胜会获得极多奖励，并有开宝箱设定。"
    };
    public static final String suitNames[] = new String[] {"无主", "方块", "梅花", "红桃", "黑桃"};
    /**
     * Raw entries in use: 0 intro, 1 rules, 2 keys, 3 fontSprite, 4 service, 5 about, 6 skillTexts
     * and 7 to 14 chatLines.
     */
    private static ResourcePack rawSheet;
    public static Menu aboutText;
    public static Menu serviceText;
    public static Menu keysText;
    public static Menu rulesText;
    public static Menu introText;

    /**
     * Tag 0 must run first, because loadFontSprite and loadSkillTexts read rawSheet. Any
     * exception silently ends the current tag, so packs after the failing one stay unloaded while
     * earlier ones remain.
     */
    public static void loadScene(int tag) {
        try {
            switch (tag) {
                case 0:
                    // rawSheet is rebuilt on every tag-0 call, but text boxes that are already set
                    // are kept.
                    rawSheet = new ResourcePack("raw", 0, 0);
                    rawSheet.load();
                    loadFontSprite();
                    loadSkillTexts();
                    if (chatLines == null) {
                        // The inner try keeps a failure here from skipping the text boxes below
                        // it. chatLines is assigned before it is filled, so after a partial
                        // failure it is not null and later tag-0 calls do not rebuild it.
                        try {
                            chatLines = new Menu[8];
                            for (int i = 0; i < chatLines.length; i++) {
                                chatLines[i] = new Menu();
                                chatLines[i].setData(rawSheet.getData(i + 7));
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Raw entries 0, 1, 2, 4 and 5 each get a text box set up the same way, and each
                    // is built only once.
                    if (serviceText == null) {
                        serviceText = new Menu();
                        serviceText.setData(rawSheet.getData(4));
                        serviceText.setColor(0, 0xFF0000);
                        serviceText.setRange(190, 210, '\\');
                        serviceText.setMode(0);
                    }
                    if (keysText == null) {
                        keysText = new Menu();
                        keysText.setData(rawSheet.getData(2));
                        keysText.setColor(0, 0xFF0000);
                        keysText.setRange(190, 210, '\\');
                        keysText.setMode(0);
                    }
                    if (rulesText == null) {
                        rulesText = new Menu();
                        rulesText.setData(rawSheet.getData(1));
                        rulesText.setColor(0, 0xFF0000);
                        rulesText.setRange(190, 210, '\\');
                        rulesText.setMode(0);
                    }
                    if (introText == null) {
                        introText = new Menu();
                        introText.setData(rawSheet.getData(0));
                        introText.setColor(0, 0xFF0000);
                        introText.setRange(190, 210, '\\');
                        introText.setMode(0);
                    }
                    if (aboutText == null) {
                        aboutText = new Menu();
                        aboutText.setData(rawSheet.getData(5));
                        aboutText.setColor(0, 0xFF0000);
                        aboutText.setRange(190, 210, '\\');
                        aboutText.setMode(0);
                    }
                    break;
                case 1:
                    effSheet = new ResourcePack("eff", 30, 8);
                    effSheet.load();
                    propSheet = new ResourcePack("prop", 21, 10);
                    propSheet.load();
                    mapSheet = new ResourcePack("map", 9, 5);
                    mapSheet.load();
                    uiSheet = new ResourcePack("ui", 60, 20);
                    uiSheet.load();
                    break;
                case 2:
                    roleData = new Animation("roledata", 107);
                    // This pack is stored in Assets, not in this class, so code that needs it
                    // reads it from there.
                    Assets.newSheet = new ResourcePack("new", 73 * 4, 73);
                    Assets.newSheet.load();
                    bgSheet = new ResourcePack("bg", 16, 8);
                    bgSheet.load();
                    cardSheet = new ResourcePack("pai", 11, 11);
                    cardSheet.load();
                    chooseSheet = new ResourcePack("choose", 14, 10);
                    chooseSheet.load();
                    headSheet = new ResourcePack("head", 8, 5);
                    headSheet.load();
                    break;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The field is assigned before setData, so if rawSheet is null or the read fails, fontSprite
     * stays an empty box and later calls do not retry it.
     */
    public static void loadFontSprite() {
        if (fontSprite == null) {
            try {
                fontSprite = new Menu();
                fontSprite.setData(rawSheet.getData(3));
            } catch (Exception exception) {
            }
        }
    }

    /**
     * RoomTier calls this before reading texts. As with loadFontSprite, a failed read still leaves
     * skillTexts set, so it is built at most once.
     */
    public static void loadSkillTexts() {
        if (skillTexts == null) {
            try {
                skillTexts = new Menu();
                skillTexts.setData(rawSheet.getData(6));
            } catch (Exception exception) {
            }
        }
    }
}
