package app.scene;

import javax.microedition.lcdui.Graphics;
import lib.engine.core.Game;
import lib.engine.resource.ResourcePack;

public final class SpriteRenderer {
  public ResourcePack assets;

  private byte stripFrame;

  public SpriteRenderer(ResourcePack g) {
    this.assets = g;
  }

  /**
   * Draws one tile at (x, y). gid below 13 builds it from a base image, a 9x9 region and a 7x8
   * region; any other gid draws one 23x30 region chosen by type.
   */
  public final void drawTile(Graphics g, int x, int y, int type, int gid) {
    // stripFrame is reset to 0 here, so each switch below always takes case 0.
    stripFrame = 0;
    int tx = x, ty = y;
    if (gid < 13) {
      // Types 0 and 2 take the second 9-pixel column of image 9; others take the first.
      boolean topHalf = (type == 0 || type == 2);
      switch (stripFrame) {
      case 0:
        assets.getImage(3);
        g.drawImage(assets.image, tx, ty, Graphics.TOP | Graphics.LEFT);
        // gids 9..11 get an extra overlay image (indices 4..6)
        if (gid>=9 && gid <= 11) {
          // Maps gid 9, 10, 11 to image 4, 5, 6.
          assets.getImage(gid + 4 - 9);
          g.drawImage(assets.image, tx+8, ty, Graphics.TOP | Graphics.LEFT);
        }

        assets.getImage(9);
        Game.drawRegion(
            assets.image, // image
            tx + 2, // img x
            ty + 2, // img y
            (topHalf ? 1 : 0) * 9, // clip x
            gid * 9, // clip y
            9, // width
            9);
        assets.getImage(7);
        Game.drawRegion(
            assets.image, // image
            tx + 2, // img x
            ty + 11, // img y
            type * 7, // clip x
            0, // clip y
            7, // width
            8);

        break;
      }

    } else {
      switch (stripFrame) {
      case 0:
        assets.getImage(10);
        Game.drawRegion(
            assets.image, // image
            tx, // img x
            ty, // img y
            type * 23, // clip x
            0, // clip y
            23, // width
            30);

        break;
      }
    }
  }
}
