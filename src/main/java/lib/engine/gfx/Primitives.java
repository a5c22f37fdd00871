package lib.engine.gfx;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import lib.engine.core.Game;

/** Low-level draws on Game.graphics. */
public final class Primitives {
    private static final int TILE = 32;
    private static final Hashtable tiles = new Hashtable();

    private Primitives() {
    }

    /** Draws the w x h cell at (sx, sy) of img at x, y with a Graphics anchor (0 = top-left). */
    public static void drawClip(Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        Graphics g = Game.graphics;
        if (img == null || g == null) {
            return;
        }
        // Keep the cell inside the image, or drawRegion throws.
        if (sx < 0) {
            // A negative source start shortens the cell by the overhang. Example: sx -4, w 16
            // gives sx 0, w 12.
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            sy = 0;
        }
        // Trims the cell at the image's right and bottom edges.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w <= 0 || h <= 0) {
            return;
        }
        // 0 means the default top-left anchor.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Fills a rectangle with rgb at alphaPct percent opacity. */
    public static void fillTranslucent(int x, int y, int w, int h, int rgb, int alphaPct) {
        Graphics g = Game.graphics;
        if (g == null || w <= 0 || h <= 0 || alphaPct <= 0) {
            return;
        }
        if (alphaPct >= 100) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
            return;
        }
        // A translucent tile drawn over the clipped area: drawRGB does not blend on every host.
        int argb = ((alphaPct * 255 / 100) << 24) | (rgb & 0xFFFFFF);
        // One tile per ARGB value, built once and then reused; the cache is never emptied.
        Integer key = new Integer(argb);
        Image tile = (Image) tiles.get(key);
        if (tile == null) {
            int[] px = new int[TILE * TILE];
            for (int i = 0; i < px.length; i++) {
                px[i] = argb;
            }
            tile = Image.createRGBImage(px, TILE, TILE, true);
            tiles.put(key, tile);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Narrows the clip to the rectangle, so edge tiles are cut off at w x h. The previous clip
        // is put back after the draw.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += TILE) {
            for (int tx = x; tx < x + w; tx += TILE) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the whole image at x, y (top-left) with a Sprite.TRANS_* transform. */
    public static void drawImageAt(Image img, int x, int y, int transform) {
        Game.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }
}
