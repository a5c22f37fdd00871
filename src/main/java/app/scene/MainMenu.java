/*
 * Runs the menu screens as a state machine: currentState picks what renderState draws each frame
 * and which keys it reads, and changes are only queued through setPendingState and take effect
 * when applyPendingState is next called, which also does per-state setup such as music and cursor
 * resets. State 1 plays the opening through drawIntro, which queues the press-a-key title (0); a
 * key then queues the carousel menu (2), whose items lead to the options panel (3), the help pages
 * (4) or host states, while states 6 and 7 are volume and toggle pages that switch between each
 * other with up and down. Settings live in the static volumeStep and checked, which are copied to
 * GameData and saved through the host when a page is left with -7. The static drawLoading shares
 * the host reference and the menu sprite sheet, so a MainMenu must be constructed before it runs,
 * and loadResources must run before renderState.
 */
package app.scene;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import lib.engine.core.Menu;
import lib.engine.gfx.Primitives;
import lib.engine.resource.ResourcePack;
import lib.engine.ui.Animation;
import lib.engine.ui.UiSprites;

/**
 * 主菜单场景。
 * 负责开场动画、标题菜单、选项以及子页面绘制。
 */
public final class MainMenu {

    /**
     * Static so the static drawLoading can reach it; it is set only by the constructor.
     */
    private static GameHost host;

    /**
     * Only ever set to true by the shown code; when false, applyPendingState switches state
     * without running the setup switch and re-arms this flag.
     */
    private static boolean ready = true;
    /**
     * Queued state, with -1 meaning nothing is queued; applyPendingState consumes it.
     */
    private static int nextState;
    /**
     * Starts at the int default 0, so until applyPendingState first runs, renderState draws the
     * title state.
     */
    public static int currentState;

    private Animation titleAnim;

    /* Opening animation */
    private int blinkTick = 0;
    private int logoY = -96;
    private int bottomMenuY = -96;
    private int dropTick = 0;

    /* Main menu */
    private boolean sliding = false;
    private boolean forward = false;
    private int slideStep = 0;
    private int currentItem = 0;
    /**
     * Icon id for each carousel item, indexed by the wrapped item number in drawSlot and turned
     * into a sprite by drawIcon.
     */
    private final int[] itemIcons = {3, 1, 8, 0, 9, 4, 5};
    /**
     * Horizontal gap between slots around the centre x of 120, so the standing neighbours sit at
     * 50 and 190.
     */
    private int slotSpacing = 70;
    /**
     * Extra drop added to the two middle slots during a slide; 40 gives 13 and 26 pixels after
     * integer division.
     */
    private int arc = 40;
    private boolean menuBusy = false;
    /**
     * Length of the line hanging from y 160; unselected icons end 50 above its foot (y 230) and
     * the selected icon 10 above it (y 270).
     */
    private static int slotDrop = 120;
    /**
     * Counts only frames with a selected slot drawn; frameTick / 2 % 4 gives phases 0..3, mapped
     * to highlight frames 0, 1, 0, 2, each held two frames.
     */
    private int frameTick = 0;
    /** Three icon frames per icon id; itemIcons gives each menu item its id. */
    private int[] iconFrames = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25, 26, 30, 31, 32, 33, 34, 35, 38, 39, 40, 44,
            45, 46, 47, 48, 49};
    private int introPhase = 0;
    private int phaseTick = 0;
    private int titleFrame = 0;
    private int overlayFrame = 0;
    private boolean logoShown = false;
    /**
     * Number of text lines that fit in the 210-pixel help area, by integer division; a line height
     * of 15 gives 14 lines. It is read once, when the menu is built.
     */
    private final int regionHeight = 210 / Game.lineHeight;
    public int helpPage = 0;
    private int spareCounter = 0;
    public int recno = 0;
    /**
     * Both bob counters run 0..7 and index GameHost.bobTable at half their value.
     */
    private int sideArrowBob;
    private int upDownBob;

    /* Options */
    public static int volumeStep = 2;
    /**
     * Index 0 mirrors GameData.chatOption and index 1 GameData.facesOption; filled when the class
     * is initialised and written back only when leaving states 3 or 7 with -7.
     */
    public static boolean[] checked = {GameData.chatOption, GameData.facesOption};
    /**
     * Which entry of checked the toggle row shows and edits, kept within 0..checked.length - 1.
     */
    private int toggleIndex;
    /**
     * Selected row in drawOptions: 0..3 with the toggle row shown, 0..2 without it.
     */
    private int cursor;

    // Loading variables
    private static int loadTick = 0;
    private static int fillPercent = 0;

    /**
     * The queued state 1 becomes current only once applyPendingState runs.
     */
    public MainMenu(GameHost host) {
        toggleIndex = 0;
        MainMenu.host = host;
        setPendingState(1); // start with the opening animation
    }

    /* Applies the state queued by setPendingState(). */
    public final void applyPendingState() {
        // With nothing queued the call does nothing, so the setup below runs once per queued
        // change, not once per frame.
        if (nextState < 0) return;

        currentState = nextState;
        nextState = -1;

        if (!ready) {
            ready = true;
            return;
        }
        // Runs on every applied change, before that state's setup and its first renderState frame.
        Game.resetInput();

        switch (currentState) {
            case 0: { // press-a-key title
                break;
            }
            case 1: {
                GameHost.playMusic("cover");
                break;
            }
            case 2: {
                menuBusy = false;
                GameHost.playMusic("cover");
                break;
            }
            case 3: {
                // Only records the track name without starting it; the volume controls later pass
                // it to playMusic.
                GameHost.musicTrack = "cover";
                // Opening the options always starts on the volume row and the first toggle.
                cursor = 0;
                toggleIndex = 0;
                break;
            }
            case 4: {
                // The help pages always open on page 0.
                helpPage = 0;
                recno = 0;
                break;
            }
            case 6: {
                GameHost.musicTrack = "cover";
                break;
            }
            case 7: {
                toggleIndex = 0;
                break;
            }
        }
    }

    protected final void loadResources() throws IOException {
        // Creates the title animation and the shared menu sheet only if absent, so calling it
        // again is cheap; drawLoading builds the same sheet the same way when it gets there first.
        if (titleAnim == null)
            titleAnim = new Animation("menudata", 18);
        if (UiSprites.menuSheet == null) {
            UiSprites.menuSheet = new ResourcePack("menu", 50, 50);
            UiSprites.menuSheet.load();
        }
    }

    /* Queues a state change for the next applyPendingState(). */
    private static void setPendingState(int target) {
        // A later call in the same frame overwrites the earlier target, so the last queued state
        // wins.
        ready = true;
        nextState = target;
    }

    /**
     * Draws the current menu state and handles its keys.
     */
    protected final void renderState(Graphics g) {
        // Called once per frame; it reads the frame's Game.keyCode, and any state it queues
        // applies at the next applyPendingState.
        switch (currentState) {
            case 0: {
                drawIntro(g);
                // blinkTick cycles 0..7, so the prompt is shown for four frames and hidden for
                // four.
                if (blinkTick < 4) g.drawImage(Resources.uiSheet.select(35), 120, 295, Graphics.BOTTOM|Graphics.HCENTER);

                // Any key other than Game.NONE ("no key") leaves the title screen for the
                // main menu.
                if (Game.keyCode != Game.NONE) setPendingState(2);
                blinkTick++;
                blinkTick %= 8;
                break;
            }
            case 1: {
                drawIntro(g);
                break;
            }
            case 2: {
                // By now introPhase is past 3, so drawIntro matches no phase and just redraws the
                // finished opening under the carousel.
                drawIntro(g);

                //main menu
                if (sliding) {
                    //menu sliding
                    if (forward) {
                        // A slide lasts two frames, slideStep 0 then 1; it moves slots a third of
                        // slotSpacing per frame and reads no keys. Moving forward, the new current
                        // item is drawn at 166 then 143, reaching 120 when standing, while the
                        // others shift left by 23 pixels each frame.
                        if (slideStep < 1) {
                            drawSlot(g, 120 + 2 * slotSpacing / 3 + slotSpacing, 160, slotDrop, currentItem + 1, false);
                            // The slot moving towards the centre is dropped lower (slotDrop + arc/3
                            // or + 2*arc/3) so it rises and falls through the slide; with arc = 40
                            // the drops are 13 and 26 pixels.
                            drawSlot(g, 120 + 2 * slotSpacing / 3, 160, (slotDrop + (arc / 3)), currentItem, false);
                            drawSlot(g, 120 -  slotSpacing / 3, 160, (slotDrop + 2 * arc / 3), currentItem - 1, false);
                            drawSlot(g, 120 -  slotSpacing / 3 - slotSpacing, 160, slotDrop, currentItem - 2, false);
                        } else {
                            drawSlot(g, 120 + slotSpacing / 3 + slotSpacing, 160, slotDrop, currentItem + 1, false);
                            drawSlot(g, 120 + slotSpacing / 3, 160, (slotDrop + 2 * arc / 3), currentItem, false);
                            drawSlot(g, 120 -  2 * slotSpacing / 3, 160, (slotDrop + (arc / 3)), currentItem - 1, false);
                            drawSlot(g, 120 -  2 * slotSpacing / 3 - slotSpacing, 160, slotDrop, currentItem - 2, false);
                        }
                    } else {
                        // Mirrors the forward slide: currentItem is already decremented, and slots
                        // move right from 74 and 97 towards 120.
                        if (slideStep < 1) {
                            drawSlot(g, 120 + slotSpacing / 3 + slotSpacing, 160, slotDrop, currentItem + 2, false);
                            drawSlot(g, 120 + slotSpacing / 3, 160, (slotDrop + 2 * arc / 3), currentItem + 1, false);
                            drawSlot(g, 120 -  2 * slotSpacing / 3, 160, (slotDrop + (arc / 3)), currentItem, false);
                            drawSlot(g, 120 -  2 * slotSpacing / 3 - slotSpacing, 160, slotDrop, currentItem - 1, false);
                        } else {
                            drawSlot(g, 120 + 2 * slotSpacing / 3 + slotSpacing, 160, slotDrop, currentItem + 2, false);
                            drawSlot(g, 120 + 2 * slotSpacing / 3, 160, (slotDrop + (arc / 3)), currentItem + 1, false);
                            drawSlot(g, 120 -  slotSpacing / 3, 160, (slotDrop + 2 * arc / 3), currentItem, false);
                            drawSlot(g, 120 -  slotSpacing / 3 - slotSpacing, 160, slotDrop, currentItem - 1, false);
                        }
                    }

                    slideStep++;
                    // While sliding no slot is selected, so frameTick holds and the highlight
                    // resumes where it stopped.
                    if (slideStep > 1) sliding = false;

                } else {
                    //standing menu
                    drawSlot(g, 120, 160, slotDrop, currentItem, true);
                    drawSlot(g, 120 - slotSpacing, 160, slotDrop, currentItem - 1, false);
                    drawSlot(g, 120 + slotSpacing, 160, slotDrop, currentItem + 1, false);

                    //Tabs control
                    if (!Dialogs.isActive()) {
                        // An accepted dialog is dismissed first, and keys are read only while no
                        // dialog is active.
                        if (Dialogs.isAccepted()) Dialogs.dismiss();

                        if (isRightKey()) {
                            sliding = true;
                            forward = true;
                            slideStep = 0;
                            currentItem++;
                            // Six items, 0..5, wrapping at both ends.
                            if (currentItem > 5) {
                                currentItem = 0;
                            }
                        }
                        if (isLeftKey()) {
                            sliding = true;
                            forward = false;
                            slideStep = 0;
                            currentItem--;
                            if (currentItem < 0) {
                                currentItem = 5;
                            }
                        }
                        // Accepts 53, -5 and -6; isFireKey is not used here, so items 0 and 1
                        // start a board with no "press" sound played here.
                        if ((Game.keyCode == 53) || (Game.keyCode == -5) || (Game.keyCode == -6)) {
                            // Items 0 and 1 start a game; items 2 and 4 queue the options and
                            // sub-page states; 3 and 5 queue host states 125 (outside page) and
                            // 124 (exit).
                            if (currentItem < 2) {
                                host.startBoard(currentItem);
                            }
                            switch(currentItem) {
                                case 2:
                                    GameHost.playSound("press");
                                    setPendingState(3);
                                    break;
                                case 3:
                                    GameHost.playSound("press");
                                    GameHost.queueState(125);
                                    break;
                                case 4:
                                    GameHost.playSound("press");
                                    setPendingState(4);
                                    break;
                                case 5:
                                    GameHost.playSound("press");
                                    GameHost.queueState(124);
                                    break;
                            }
                        }
                    }
                } //main menu
                break;
            }
            case 3: { // options with toggles
                // Back (-7) is checked before drawOptions runs, and the toggles are copied into
                // GameData before saving so the save includes them.
                host.drawBackground(g, false);
                if (Game.keyCode == -7) {
                    setPendingState(2);
                    GameData.chatOption = checked[0];
                    GameData.facesOption = checked[1];
                    host.saveSettings();
                }
                drawOptions(g, true);
                break;
            }
            case 4: { // text sub pages
                host.drawBackground(g, false);
                drawHelpPage(g);
                if (Game.keyCode == -7) {
                    setPendingState(2);
                }
                break;
            }
            // Standalone volume page; the arrow on the pressed side is nudged 2 pixels outward for
            // that frame.
            case 6: { // volume
                host.drawBackground(g, false);
                g.drawImage(Resources.uiSheet.select(6), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
                g.drawImage(Resources.uiSheet.select(51), 60, 160, Graphics.VCENTER|Graphics.HCENTER);
                g.drawImage(Resources.uiSheet.select(50), 115, 160, Graphics.VCENTER|Graphics.RIGHT);
                g.drawImage(Resources.uiSheet.select(48), 144, 170, Graphics.BOTTOM|Graphics.LEFT);

                // The volume bar is cut to 8 pixels per level, so volumeStep 0..4 shows a width of 0 to
                // 32.
                if (volumeStep > 0) Game.drawRegion(Resources.uiSheet.select(49), 145, 146, 0, 0, 8 * volumeStep, 21);

                GameHost.drawSoftKeys(g, 15);
                boolean leftPressed = false;
                boolean rightPressed = false;
                if (isLeftKey()) {
                    leftPressed = true;
                    volumeStep--;
                    if (volumeStep < 0) volumeStep = 0;
                    host.setVolume(volumeStep);
                    GameHost.applyVolume();
                    // Dropping to 0 silences output, and rising to 1 restarts the track; changes
                    // between 1 and 4 only set the volume.
                    if (volumeStep == 0) GameHost.silence();
                }
                if (isRightKey()) {
                    rightPressed = true;
                    volumeStep++;
                    if (volumeStep > 4) volumeStep = 4;
                    host.setVolume(volumeStep);
                    GameHost.applyVolume();
                    if (volumeStep == 1) GameHost.playMusic(GameHost.musicTrack);
                }
                // Each arrow shows only while the volume can still move that way: the left from 1
                // up, the right up to 3.
                if (volumeStep > 0) GameBoard.drawSideArrow(g, 120 - (leftPressed ? 2 : 0), 160, 6, 0);
                if (volumeStep < 4) GameBoard.drawSideArrow(g, 186 + (rightPressed ? 2 : 0), 160, 6, 1);
                drawUpDownArrows(g);
                // Up or down flips to the toggle page, so states 6 and 7 act as two pages of one
                // panel.
                if (isUpKey() || isDownKey()) setPendingState(7);
                if (Game.keyCode == -7) {
                    setPendingState(2);
                    host.saveSettings();
                }
                break;
            }
            case 7: { // toggles
                host.drawBackground(g, false);
                g.drawImage(Resources.uiSheet.select(6), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
                g.drawImage(Resources.uiSheet.select(42), 60, 160, Graphics.VCENTER|Graphics.HCENTER);

                // The tick box is an 11 by 12 cell taken from x 0 when checked or x 11 when not,
                // and the label is sprite 37 plus toggleIndex.
                Game.drawRegion(Resources.uiSheet.select(41), 114, 154, (checked[toggleIndex] ? 0 : 11), 0, 11, 12);
                g.drawImage(Resources.uiSheet.select(37 + toggleIndex), 160, 160, Graphics.VCENTER|Graphics.HCENTER);
                GameHost.drawSoftKeys(g, 15);

                // isFireKey plays "press" whenever it matches, and here it flips the toggle on
                // show.
                if (isFireKey()) checked[toggleIndex] = !checked[toggleIndex];

                // A page switch takes the whole frame, so back and left/right are not read when up
                // or down was pressed.
                if (isUpKey() || isDownKey()) {
                    setPendingState(6);
                } else {
                    if (Game.keyCode == -7) {
                        setPendingState(2);
                        GameData.chatOption = checked[0];
                        GameData.facesOption = checked[1];
                        host.saveSettings();
                    }

                    boolean leftPressed, rightPressed;
                    leftPressed = rightPressed = false;
                    if (isRightKey()) {
                        rightPressed = true;
                        toggleIndex++;
                        // Wraps over the length of checked, so with two toggles the index
                        // alternates between 0 and 1.
                        if (toggleIndex > checked.length - 1) toggleIndex = 0;
                    }
                    if (isLeftKey()) {
                        leftPressed = true;
                        toggleIndex--;
                        if (toggleIndex < 0) toggleIndex = checked.length - 1;
                    }
                    GameBoard.drawSideArrow(g, 95 - (leftPressed ? 2 : 0), 160, 6, 0);
                    GameBoard.drawSideArrow(g, 194 + (rightPressed ? 2 : 0), 160, 6, 1);
                }
                drawUpDownArrows(g);
                break;
            }
        }
    }

    /**
     * Each key helper tests the frame's Game.keyCode against three codes and plays "bubble" on a
     * match when Config.clickEnabled is set, so each matching call site makes a sound.
     */
    private static boolean isLeftKey() {
        switch (Game.keyCode) {
            case -3:
            case 52:
            case 102:
                if (Config.clickEnabled) GameHost.playSound("bubble");
                return true;
        }
        return false;
    }

    private static boolean isRightKey() {
        switch (Game.keyCode) {
            case -4:
            case 54:
            case 104:
                if (Config.clickEnabled) GameHost.playSound("bubble");
                return true;
        }
        return false;
    }

    /**
     * Unlike the others, it plays "press" on every match regardless of Config.clickEnabled.
     */
    private static boolean isFireKey() {
        switch (Game.keyCode) {
            case -5:
            case 53:
            case 103:
                GameHost.playSound("press");
                return true;
        }
        return false;
    }

    private static boolean isDownKey() {
        switch (Game.keyCode) {
            case -2:
            case 56:
            case 98:
                if (Config.clickEnabled) GameHost.playSound("bubble");
                return true;
        }
        return false;
    }

    private static boolean isUpKey() {
        switch (Game.keyCode) {
            case -1:
            case 50:
            case 116:
                if (Config.clickEnabled) GameHost.playSound("bubble");
                return true;
        }
        return false;
    }

    /**
     * Draws one slot: a line from (x, y) down by drop, then icon, frame and label; unselected
     * slots hang 40 pixels higher than the selected one and use frame 0 only.
     */
    private void drawSlot(Graphics g, int x, int y, int drop, int item, boolean selected) {
        // Item indices wrap into 0..5, so neighbours of the first and last item (item = -1 or 6, and
        // -2 or 7 while sliding) show the opposite end of the carousel.
        if (item > 5) item -= 6;
        else if (item < 0) item += 6;
        // The colour is set once here and used by drawLine in both branches.
        g.setColor(0xFC051E);
        if (!selected) {
            //Draw menu background line
            g.drawLine(x, y, x, y + drop - 50);
            //Draw menu icon
            drawIcon(g, x, y + drop - 50, itemIcons[item], 0);
            //Frame
            UiSprites.menuSheet.select(27);
            g.drawImage(UiSprites.menuSheet.image, x, y + drop - 50, Graphics.TOP|Graphics.HCENTER);
            //Select text
            UiSprites.menuSheet.select(42);
            // The label row is taken from the packed constant: (6574881 >> (item*4)) & 0xF gives row
            // item's strip index, 4 bits per item, and the row is 11 pixels high, so rows for items
            // 0..5 come from six nibbles.
            Primitives.drawClip(UiSprites.menuSheet.image, x, y + drop - 45, 0, (6574881 >> (item << 2) & 0xf) * 11, 48, 11, Graphics.TOP|Graphics.HCENTER);
            return;
        }
        //Draw menu background line
        g.drawLine(x, y, x, y + drop);
        //Draw menu icon
        drawIcon(g, x, y + drop - 10, itemIcons[item], 0 + ((frameTick / 2 % 4 % 2 == 0) ? 0 : (frameTick / 2 % 4 == 1) ? 1 : 2));
        //Frame
        UiSprites.menuSheet.select(27 + ((frameTick / 2 % 4 % 2 == 0) ? 0 : (frameTick / 2 % 4 == 1) ? 1 : 2));
        g.drawImage(UiSprites.menuSheet.image, x, y + drop - 10, Graphics.TOP|Graphics.HCENTER);
        //Select text
        UiSprites.menuSheet.select(42 + ((frameTick / 2 % 4 % 2 == 0) ? 0 : (frameTick / 2 % 4 == 1) ? 1 : -1));
        if (frameTick / 2 % 4 % 2 == 0) {
            Primitives.drawClip(UiSprites.menuSheet.image, x, y + drop - 5, 0, (6574881 >> (item << 2) & 0xf) * 11, 48, 11, Graphics.TOP|Graphics.HCENTER);
        } else {
            Primitives.drawClip(UiSprites.menuSheet.image, x, y + drop - 5, 0, (6574881 >> (item << 2) & 0xf) * 13, 42, 13, Graphics.TOP|Graphics.HCENTER);
        }
        // advance the highlight animation
        frameTick++;
    }

    private void drawIcon(Graphics g, int x, int y, int id, int frame) {
        // iconFrames holds three frames per id, so id 9 reads entries 27..29; every id in itemIcons
        // must stay below 10 for the 30-entry table.
        UiSprites.menuSheet.select(iconFrames[(id * 3) + frame]);
        g.drawImage(UiSprites.menuSheet.image, x, y, Graphics.BOTTOM|Graphics.HCENTER);
    }

    /**
     * Each call clears to black, draws the backdrop, advances the phase machine one step and draws
     * the result. Phase 1 takes 12 calls, since titleFrame rises from the third call and reaches
     * 10 on the twelfth; phase 3 takes 10 calls, one overlay step every other tick. Once
     * introPhase passes 3 no case matches, so values hold and the final picture repeats.
     */
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        host.drawBackground(g, false);

        /* Phase machine */
        switch (introPhase) {
            case 0: { // initial
                // Restores every field the drawing below reads, so the opening can play again from
                // the start.
                phaseTick = 0;
                titleFrame = 0;
                overlayFrame = 0;
                logoShown = false;
                logoY = -96;
                bottomMenuY = -96;
                dropTick = 0;
                introPhase++;
                break;
            }
            case 1: { // title animation
                // titleFrame only starts rising after phaseTick passes 1, so the first title frame holds for two
                // ticks; the phase ends when titleFrame reaches 10.
                if (phaseTick > 0x1) titleFrame++;
                phaseTick++;
                if (titleFrame >= 0xa) { introPhase++; phaseTick = 0; }
                break;
            }
            case 2: { // short wait, then show the logo
                if (phaseTick > 0x4) logoShown = true;
                phaseTick++;
                // Phase 2 takes 26 ticks; the logo is switched on from tick 5, and overlayFrame starts at 11
                // so phase 3 draws overlay frames 11..16.
                if (phaseTick > 0x19) { phaseTick = 0; introPhase++; overlayFrame = 0xb; }
                break;
            }
            case 3: { // overlay frames, then finish the opening
                if (phaseTick % 2 == 1) overlayFrame++;
                phaseTick++;
                // Finishing queues the title state; the host still has to call applyPendingState
                // to switch.
                if (overlayFrame >= 0x10) { phaseTick = 0; introPhase++; setPendingState(0); }
                break;
            }
        }

        // The skip sets the final values, with both logos placed at 40 and dropTick 20 so the drop
        // code below moves neither again.
        if (currentState == 1 && Game.keyCode != Game.NONE) { //any key skips the intro
            introPhase = 3; phaseTick = 0; overlayFrame = 0x10; titleFrame = 0xa; logoShown = true;
            logoY = 0x28;
            bottomMenuY = 0x28;
            dropTick = 20;
            setPendingState(0);
        }

        //sprites animations
        titleAnim.setFrame(titleFrame);
        titleAnim.drawFrame(0, 0, 0, -1);
        // The drop animation advances only while the logo is shown, one dropTick per call.
        if (logoShown) {
            int distance = 11;
            // For dropTick 0..4 the logo drops by dropTick*11 each frame, a total of 110 from -96 down to 14;
            // dropTick 6..9 add a decaying bounce of ±6, ±4, ±2, 0; the bottom menu repeats this for dropTick
            // 10..19.
            if (dropTick < 5) logoY += (dropTick * distance);
            if (dropTick >= 6 && dropTick <= 9) logoY += ((0 == (dropTick % 2)) ? (-(9 - dropTick) << 1) : (9 - dropTick) << 1);
            if (dropTick > 9 && dropTick < 15) bottomMenuY += ((dropTick - 10) * distance);
            if (dropTick >= 16 && dropTick <= 19) bottomMenuY += ((0 == (dropTick % 2)) ? (-(19 - dropTick) << 1) : (19 - dropTick) << 1);

            Resources.chooseSheet.select(4);
            Primitives.drawImageAt(Resources.chooseSheet.image, 169, logoY, 2);
            Resources.chooseSheet.select(11);
            g.drawImage(Resources.chooseSheet.image, 71, bottomMenuY, Graphics.TOP|Graphics.RIGHT);
            dropTick++;
        }
        // From overlayFrame 10 on, frame 17 is drawn under the overlay frame overlayFrame.
        if (overlayFrame >= 10) {
            titleAnim.setFrame(17);
            titleAnim.drawFrame(0, 0, 0, -1);
        }
        if (overlayFrame > 0) {
            titleAnim.setFrame(overlayFrame);
            titleAnim.drawFrame(0, 0, 0, -1);
        }
    }

    /**
     * Draws the page frame, title and bobbing side arrows, then the chosen page's text with scroll
     * hints, and finally handles scroll and page keys.
     */
    public final void drawHelpPage(Graphics g) {
        GameBoard.drawPanelFrame(g, 0, 0, 240, 320);
        Resources.uiSheet.select(22);
        // The title strip row is packed 4 bits per page in 274960, indexed by helpPage and scaled by
        // the 17-pixel row height, so helpPage must stay in 0..4.
        Primitives.drawClip(Resources.uiSheet.image, 87, 20, 0, (274960 >> (helpPage << 2) & 0xf) * 17, 65, 17, 0);
        // The side arrows bob in opposite directions; sideArrowBob runs 0..7 so bobTable is read at
        // indexes 0..3.
        g.drawImage(Resources.uiSheet.select(10), 62 - GameHost.bobTable[sideArrowBob / 2], 20, Graphics.TOP|Graphics.LEFT);
        g.drawImage(Resources.uiSheet.select(11), 162 + GameHost.bobTable[sideArrowBob / 2], 20, Graphics.TOP|Graphics.LEFT);
        sideArrowBob += 1;
        sideArrowBob %= 8;
        // Each page keeps its scroll in its own Menu object; any helpPage outside 0..4 leaves this
        // null and no text is drawn.
        Menu pageText = null;
        switch(helpPage) {
            case 0:
                pageText = Resources.introText;
                break;
            case 1:
                pageText = Resources.rulesText;
                break;
            case 2:
                pageText = Resources.keysText;
                break;
            case 3:
                pageText = Resources.serviceText;
                break;
            case 4:
                pageText = Resources.aboutText;
                break;
        }
        if (pageText != null) {
            pageText.paint(25, 60, null, 0, Graphics.TOP|Graphics.LEFT);
            // The down hint shows while lines remain below the window; with lineCount 30 and
            // regionHeight 14 scrolling stops at 16.
            if (pageText.scrollY + regionHeight < pageText.lineCount) GameBoard.drawArrowIcon(120, 270, 3);
            if (pageText.scrollY > 0) GameBoard.drawArrowIcon(120, 50, 2);
        }
        GameHost.drawSoftKeys(g, 15);

        // Scrolling reads Game.heldKey, so it repeats every frame while held, but page turning
        // reads Game.keyCode through the key helpers.
        switch (Game.heldKey) {
            case -2:
            case 56:
            case 98:
                // Holding down or up scrolls the text one line a frame, within 0 to
                // lineCount - regionHeight.
                if (pageText != null && pageText.scrollY + regionHeight < pageText.lineCount) pageText.scrollY++;
                break;
            case -1:
            case 50:
            case 116:
                if (pageText != null && pageText.scrollY > 0) pageText.scrollY--;
                break;
        }
        if (isLeftKey()) {
            helpPage--;
            if (helpPage < 0) helpPage = 4;
            recno = 0;
            // pageText is still the page being left, so this resets the old page's scroll and the
            // new page keeps whatever scroll it had.
            if (pageText != null) pageText.scrollY = 0;
        }
        if (isRightKey()) {
            helpPage++;
            if (helpPage > 4) helpPage = 0;
            recno = 0;
            if (pageText != null) pageText.scrollY = 0;
        }
    }

    /**
     * One sprite is drawn upright ending at 142 and flipped starting at 178, with bob offsets in
     * opposite directions so the pair pulses apart and together.
     */
    private void drawUpDownArrows(Graphics g) {
        Resources.uiSheet.select(46);
        g.drawImage(Resources.uiSheet.image, 52, 142 - GameHost.bobTable[upDownBob / 2], Graphics.BOTTOM|Graphics.LEFT);
        Game.drawImageFlipped(Resources.uiSheet.image, 52, 178 + GameHost.bobTable[upDownBob / 2], Graphics.TOP|Graphics.LEFT);
        upDownBob += 1;
        upDownBob %= 8;
    }

    /**
     * Shared options panel for volume & toggles.
     */
    public final void drawOptions(Graphics g, boolean showToggles) {
        int total = showToggles ? 4 : 3;
        if (isUpKey()) { cursor--;
            if (cursor < 0) cursor = total - 1;
        }
        if (isDownKey()) { cursor++;
            if (cursor > total - 1) cursor = 0;
        }
        if (showToggles) {
            // Fire acts only on the toggle row; on other rows it just plays its sound.
            if (isFireKey()) {
                switch (cursor) {
                    case 1:
                        checked[toggleIndex] = !checked[toggleIndex];
                        break;
                }
            }
        }
        boolean leftPressed = false;
        boolean rightPressed = false;
        if (isLeftKey()) {
            leftPressed = true;
            if (cursor == 0) {
                volumeStep--;
                if (volumeStep < 0) volumeStep = 0;
                host.setVolume(volumeStep);
                GameHost.applyVolume();
                if (volumeStep == 0) GameHost.silence();
                else GameHost.playMusic(GameHost.musicTrack);
            } else if (cursor == 1) {
                if (showToggles) {
                    toggleIndex--;
                    if (toggleIndex < 0) toggleIndex = checked.length - 1;
                } else {
                    GameHost.musicOn = !GameHost.musicOn;
                }
            } else if (cursor == 2) {
                if (showToggles) {
                    GameHost.musicOn = !GameHost.musicOn;
                } else {
                    GameHost.vibrateOn = !GameHost.vibrateOn;
                }
            } else if (cursor == 3 && showToggles) {
                GameHost.vibrateOn = !GameHost.vibrateOn;
            }
        }
        if (isRightKey()) {
            rightPressed = true;
            if (cursor == 0) {
                volumeStep++;
                if (volumeStep > 4) volumeStep = 4;
                host.setVolume(volumeStep);
                GameHost.applyVolume();
                if (volumeStep == 0) GameHost.silence();
                else GameHost.playMusic(GameHost.musicTrack);
            } else if (cursor == 1) {
                if (showToggles) {
                    toggleIndex++;
                    if (toggleIndex > checked.length - 1) toggleIndex = 0;
                } else {
                    GameHost.musicOn = !GameHost.musicOn;
                }
            } else if (cursor == 2) {
                if (showToggles) {
                    GameHost.musicOn = !GameHost.musicOn;
                } else {
                    GameHost.vibrateOn = !GameHost.vibrateOn;
                }
            } else if (cursor == 3 && showToggles) {
                GameHost.vibrateOn = !GameHost.vibrateOn;
            }
        }
        // Rows start at 131 and are 20 apart with toggles (131, 151, 171, 191), or start at 135
        // and are 25 apart without (135, 160, 185).
        int rowStep = showToggles ? 20 : 25;
        GameBoard.drawPanelFrame(g, 0, 100, 240, 120);
        int rowY = (131 + (showToggles ? 0 : 4));
        g.drawImage(Resources.uiSheet.select(51), 60, rowY, Graphics.VCENTER|Graphics.HCENTER);//title
        g.drawImage(Resources.uiSheet.select(50), 115, rowY, Graphics.VCENTER|Graphics.RIGHT);
        g.drawImage(Resources.uiSheet.select(48), 144, rowY + 10, Graphics.BOTTOM|Graphics.LEFT);
        // Same 8 pixels per level as the volume page, with the bar 14 above the row centre.
        if (volumeStep > 0) Game.drawRegion(Resources.uiSheet.select(49), 145, rowY - 14, 0, 0, 8 * volumeStep, 21);
        if (volumeStep > 0 && cursor == 0) GameBoard.drawSideArrow(g, 120 - (leftPressed ? 2 : 0), rowY, 6, 0);
        if (volumeStep < 4 && cursor == 0) GameBoard.drawSideArrow(g, 186 + (rightPressed ? 2 : 0), rowY, 6, 1);

        if (showToggles) {
            rowY += rowStep;
            g.drawImage(Resources.uiSheet.select(42), 60, rowY, Graphics.VCENTER|Graphics.HCENTER);//title
            Game.drawRegion(Resources.uiSheet.select(41), 114, rowY - 6, (checked[toggleIndex] ? 0 : 11), 0, 11, 12);
            g.drawImage(Resources.uiSheet.select(37 + toggleIndex), 160, rowY, Graphics.VCENTER|Graphics.HCENTER);
            if (cursor == 1) {
                GameBoard.drawSideArrow(g, 95 - (leftPressed ? 2 : 0), rowY, 6, 0);
                GameBoard.drawSideArrow(g, 194 + (rightPressed ? 2 : 0), rowY, 6, 1);
            }
        }
        rowY += rowStep;
        g.drawImage(Resources.uiSheet.select(15), 76, rowY, Graphics.VCENTER|Graphics.HCENTER);
        // The music and vibrate switches take an 18 by 17 cell from x 0 when on and x 18 when off.
        GameHost.drawSprite(Resources.uiSheet.select(33), 160, rowY, (GameHost.musicOn ? 0 : 18), 0, 18, 17, Graphics.VCENTER|Graphics.HCENTER);
        if ((showToggles && cursor == 2) || (!showToggles && cursor == 1))  {
            GameBoard.drawSideArrow(g, 120 - (leftPressed ? 2 : 0), rowY, 6, 0);
            GameBoard.drawSideArrow(g, 186 + (rightPressed ? 2 : 0), rowY, 6, 1);
        }
        rowY += rowStep;
        g.drawImage(Resources.uiSheet.select(47), 76, rowY, Graphics.VCENTER|Graphics.HCENTER);
        GameHost.drawSprite(Resources.uiSheet.select(33), 160, rowY, (GameHost.vibrateOn ? 0 : 18), 0, 18, 17, Graphics.VCENTER|Graphics.HCENTER);
        if ((showToggles && cursor == 3) || (!showToggles && cursor == 2))  {
            GameBoard.drawSideArrow(g, 120 - (leftPressed ? 2 : 0), rowY, 6, 0);
            GameBoard.drawSideArrow(g, 186 + (rightPressed ? 2 : 0), rowY, 6, 1);
        }
        // With toggles only the right label is set; without them the full soft keys are drawn.
        if (showToggles) GameHost.setRightLabel("返回");
        else GameHost.drawSoftKeys(g, 15);
    }

    /**
     * Static: one call draws one loading frame and advances the progress by 2. Failed sheet loads
     * are printed and drawing goes on.
     */
    public static void drawLoading(Graphics g, int m) {
        try {
            if (UiSprites.menuSheet == null) {
                UiSprites.menuSheet = new ResourcePack("menu", 50, 50);
                UiSprites.menuSheet.load();
            }
            if (Resources.bgSheet == null) {
                Resources.bgSheet = new ResourcePack("bg", 16, 16);
                Resources.bgSheet.load();
            }
        } catch (Exception ex) { ex.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        host.drawBackdrop(g);
        UiSprites.menuSheet.select(21);
        // Five segments 44 pixels apart starting at x 3 form the empty bar.
        for (int i = 0; i < 5; i++) {
            g.drawImage(UiSprites.menuSheet.image, 3 + (i * 44), 300, Graphics.BOTTOM|Graphics.LEFT);
        }
        // The clip width follows fillPercent as a percentage of 235 pixels, so at 50 only the first
        // 117 pixels of the full bar are drawn over the empty one.
        g.setClip(3, 0, (235 * fillPercent) / 100, 320);
        UiSprites.menuSheet.select(20);
        for (int i = 0; i < 5; i++) {
            g.drawImage(UiSprites.menuSheet.image, 3 + (i * 44), 300, Graphics.BOTTOM|Graphics.LEFT);
        }
        // The full clip is restored so later drawing is not cut to the bar's width.
        g.setClip(0, 0, 240, 320);

        // The runner sits at the fill edge and steps through three 47-pixel cells, each held for
        // two calls.
        int anim = loadTick / 2;
        UiSprites.menuSheet.select(22);
        Primitives.drawClip(UiSprites.menuSheet.image, (235 * fillPercent) / 100, 244, (anim % 3) * 47, 0, 47, 56, 0);

        // The text strip widens by 5 pixels per step, from 47 to 62, over a four-call cycle.
        anim = loadTick % 4;
        UiSprites.menuSheet.select(23);
        Primitives.drawClip(UiSprites.menuSheet.image, 89, 240, 0, 0, 47 + (anim * 5), 15, 0);
        g.drawImage(UiSprites.menuSheet.image, 240, 240, Graphics.BOTTOM|Graphics.LEFT);
        try {
            // Progress is reported to the host only when fillPercent is a multiple of 10, which
            // happens every fifth call since it rises by 2 from 0.
            if (fillPercent % 10 == 0) {
                host.setProgress(fillPercent);
            }
            // Starting at 0, fillPercent reaches 102 on the 51st call, when the end-of-loading
            // check below first passes.
            fillPercent += 2;
        } catch(Exception ex) { ex.printStackTrace();
        }

        // Once fillPercent goes past 100, host state 20 (end of loading) is queued on every later
        // call, because fillPercent keeps rising and is never reset here.
        if (fillPercent > 100) GameHost.queueState(20);

        loadTick++;
    }

}
