/*
 * Draws the frames for a few host states and manages a loading pack. State 5 shows a loading
 * screen backed by the "load" pack, state 1 plays a block-sweep transition into state 0, and state
 * 4 shows a screen whose keys set the sound and move to state 20. The constructor keeps the host
 * in a static field for render. beginLoading loads the pack when state is 5, and releaseLoader
 * frees it once lastState is 5.
 */
package app.scene;

import javax.microedition.lcdui.Graphics;
import lib.engine.core.Game;
import lib.engine.resource.ResourcePack;

public final class GameController {

    private static GameHost host;
    private static ResourcePack loadSheet = null;
    /**
     * Counts the transition frames; beginLoading sets it to 1 and each state-1 render adds one.
     */
    private int frame = 0;

    public static int loadStep = 0;

    /**
     * Any exception from either call is swallowed, so loadStep becomes -1 only when both the
     * screen clear and the switch to state 5 succeed.
     */
    public static void initConfig() {
        System.out.println("Config.VENDOR ================== 0");
        try {
            Game.clearScreen(0);
            GameHost.setState(5);
            loadStep = -1;
        } catch (Exception e) {
        }
    }

    public GameController(GameHost gameHost) {
        host = gameHost;
    }

    public final void beginLoading() {
        switch (GameHost.state) {
            case 5:
	        {
	            frame = 1;
	            try {
	                loadSheet = new ResourcePack("load", 8, 5);
	                loadSheet.load();
	                return;
	            } catch (Exception ignored) {
	            }
	        }
            break;
        }
    }

    public final void render() {
        switch (GameHost.state) {
            case 1:
	        {
	            // Shrinking blocks sweep diagonally over a white screen; switch to state 0 once all are gone
	            Game.clearScreen(0xFFFFFF);
	            Game.graphics.setColor(0);
	            boolean finished = true;
	            for (int col = 0; col < 9; col++) {
	                for (int row = 0; row < 11; row++) {
	                    // Block size grows with col + row and shrinks by one each frame, clamped
	                    // to its 30 by 32 cell. Block (0,0) disappears once frame reaches 34 and
	                    // the last block, (8,10), at frame 52, so finished is set on the render
	                    // where frame is 52.
	                    int w = col + row + 30 - frame + 3;
	                    int h = col + row + 32 - frame + 3;
	                    if (w >= 0 && h >= 0) {
	                        if (w > 30) {
	                            w = 30;
	                        }
	                        if (h > 32) {
	                            h = 32;
	                        }
	                        // Since >> binds more loosely than -, this is (30 - w) >> 1, which
	                        // centres the block in its cell; the row offset does the same with 32.
	                        Game.graphics.fillRect(col * 30 + (30 - w >> 1), (row << 5) + (32 - h >> 1), w, h);
	                        finished = false;
	                    }
	                }
	            }
	            frame++;
	            if (finished) {
	                GameHost.setState(0);
	            }
	            return;
	        }
            case 4:
	        {
	            Graphics g = Game.graphics;
	            Game.clearScreen(0);
	            // -7 mutes the sound, while -6, -5 and 53 set volume step 2 first. Both lead to
	            // state 20, and the rest of this frame is still drawn.
	            switch (Game.keyCode) {
	                case -7:
	                    Game.soundLevel = 0;
	                    GameHost.setState(20);
	                    break;
	                case -6:
	                case -5:
	                case 53:
	                    host.setVolume(2);
	                    GameHost.setState(20);
	                    break;
	            }
	            host.drawBackdrop(g);
	            g.drawImage(Resources.uiSheet.getImage(52), 120, 130, 17);
	            GameHost.drawSprite(Resources.uiSheet.getImage(58), 3, 317, 0, 0, 17, 17, 36);
	            GameHost.drawSprite(Resources.uiSheet.getImage(58), 237, 317, 17, 0, 17, 17, 40);
	        }
	        break;
            case 5:
	        {
	            MainMenu.drawLoading(Game.graphics, 240);
	        }
            return;
        }
    }

    /**
     * Acts only when the previous state was 5: it releases the pack, clears the field and asks for
     * garbage collection.
     */
    public final void releaseLoader() {
        switch (GameHost.lastState) {
            case 5:
            {
                loadSheet.release();
                loadSheet = null;
                System.gc();
            }
            break;
        }
    }

    /**
     * Fills the fixed 240 by 320 area black, draws white text at x 120 with anchor 17, which is
     * HCENTER | TOP, and then draws a left caption through the host.
     */
    public static void drawPauseScreen() {
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 240, 320);
        Game.graphics.setColor(0xFFFFFF);
        Game.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 151, 17);
        GameHost.drawLeftCaption("\u7ee7\u7eed\u6e38\u620f", 0x0FFFFF);
    }

}
