package app.scene;

import lib.engine.core.Menu;
import lib.engine.ui.Animation;
import lib.engine.data.Assets;
import lib.engine.resource.ResourcePack;

public final class Resources {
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

    public static Menu sprites[];
    public static Menu fontSprite;
    public static Menu labelSprite;

    public static final String useBuyLabels[] = {"使用", "购买"};
    /**
     * roomDescriptions uses the same order as roomNames, one entry per room.
     */
    public static final String roomNames[] = new String[] {"菜鸟场", "专业场", "高手场", "大师场"};
    public static final String roomDescriptions[] = new String[] {
            "相当于初级难度，每局比赛花费1元宝报名费，获胜会获得较少奖励，并有开宝箱设定。",
            "相当于中级难度，每局比赛花费10元宝报名费，获胜会获得较多奖励，并有开宝箱设定。",
            "相当于高级难度，每局比赛花费100元宝报名费，获胜会获得大量奖励，并有开宝箱设定。",
            "相当于最高难度，每局比赛花费1000元宝报名费，获胜会获得极多奖励，并有开宝箱设定。"
    };
    public static final String suitNames[] = new String[] {"无主", "方块", "梅花", "红桃", "黑桃"};
    private static ResourcePack rawSheet;
    public static Menu sprite5;
    public static Menu sprite4;
    public static Menu sprite2;
    public static Menu sprite1;
    public static Menu sprite0;

    /**
     * Tag 0 must run first, because loadFontSprite and loadLabelSprite read rawSheet. Any
     * exception silently ends the current tag, so packs after the failing one stay unloaded while
     * earlier ones remain.
     */
    public static void loadScene(int tag) {
        try {
            switch (tag) {
                case 0:
                    // rawSheet is rebuilt on every tag-0 call, but sprites that are already set
                    // are kept.
                    rawSheet = new ResourcePack("raw", 0, 0);
                    rawSheet.load();
                    loadFontSprite();
                    loadLabelSprite();
                    if (sprites == null) {
                        try {
                            // Raw entries 7 to 14 fill this array. An exception partway leaves the
                            // later entries null, and because the array is already set it is not
                            // filled again.
                            sprites = new Menu[8];
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i] = new Menu();
                                sprites[i].setData(rawSheet.getData(i + 7));
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Raw entries 0, 1, 2, 4 and 5 each get a sprite set up the same way, and each
                    // is built only once.
                    if (sprite4 == null) {
                        sprite4 = new Menu();
                        sprite4.setData(rawSheet.getData(4));
                        sprite4.setColor(0, 0xFF0000);
                        sprite4.setRange(190, 210, '\\');
                        sprite4.setMode(0);
                    }
                    if (sprite2 == null) {
                        sprite2 = new Menu();
                        sprite2.setData(rawSheet.getData(2));
                        sprite2.setColor(0, 0xFF0000);
                        sprite2.setRange(190, 210, '\\');
                        sprite2.setMode(0);
                    }
                    if (sprite1 == null) {
                        sprite1 = new Menu();
                        sprite1.setData(rawSheet.getData(1));
                        sprite1.setColor(0, 0xFF0000);
                        sprite1.setRange(190, 210, '\\');
                        sprite1.setMode(0);
                    }
                    if (sprite0 == null) {
                        sprite0 = new Menu();
                        sprite0.setData(rawSheet.getData(0));
                        sprite0.setColor(0, 0xFF0000);
                        sprite0.setRange(190, 210, '\\');
                        sprite0.setMode(0);
                    }
                    if (sprite5 == null) {
                        sprite5 = new Menu();
                        sprite5.setData(rawSheet.getData(5));
                        sprite5.setColor(0, 0xFF0000);
                        sprite5.setRange(190, 210, '\\');
                        sprite5.setMode(0);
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
     * Uses raw entry 3. If rawSheet is not loaded yet, the exception is swallowed and fontSprite
     * stays set with no image, so later calls do nothing.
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
     * Uses raw entry 6, which RoomTier reads for names and descriptions. It follows the same
     * build-once rule as loadFontSprite.
     */
    public static void loadLabelSprite() {
        if (labelSprite == null) {
            try {
                labelSprite = new Menu();
                labelSprite.setData(rawSheet.getData(6));
            } catch (Exception exception) {
            }
        }
    }
}
