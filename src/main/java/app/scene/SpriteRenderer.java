package app.scene;

import javax.microedition.lcdui.Graphics;
import lib.engine.core.Game;
import lib.engine.resource.ResourcePack;

public final class SpriteRenderer {
  public ResourcePack assets;

  private byte stripFrame;

  public SpriteRenderer(ResourcePack pack) {
    this.assets = pack;
  }

  /**
   * Draws one card at (x, y). faceIndex below 13 builds it from a base image, a 9x9 region and a 7x8
   * region; faceIndex 13 draws a joker, one 23x30 region (suit 0 the big one, 1 the small one).
   */
  public final void drawCard(Graphics g, int x, int y, int suit, int faceIndex) {
    // stripFrame is reset to 0 here, so each switch below always takes case 0.
    stripFrame = 0;
    if (faceIndex < 13) {
      // Suits 0 and 2 take the second 9-pixel column of image 9; others take the first.
      boolean redSuit = (suit == 0 || suit == 2);
      switch (stripFrame) {
      case 0:
        assets.getImage(3);
        g.drawImage(assets.image, x, y, Graphics.TOP | Graphics.LEFT);
        // faceIndex 9..11 (J, Q, K) get an extra overlay image (indices 4..6)
        if (faceIndex>=9 && faceIndex <= 11) {
          // Maps faceIndex 9, 10, 11 to image 4, 5, 6.
          assets.getImage(faceIndex + 4 - 9);
          g.drawImage(assets.image, x+8, y, Graphics.TOP | Graphics.LEFT);
        }

        assets.getImage(9);
        Game.drawRegion(
            assets.image, // image
            x + 2, // img x
            y + 2, // img y
            (redSuit ? 1 : 0) * 9, // clip x
            faceIndex * 9, // clip y
            9, // width
            9);
        assets.getImage(7);
        Game.drawRegion(
            assets.image, // image
            x + 2, // img x
            y + 11, // img y
            suit * 7, // clip x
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
            x, // img x
            y, // img y
            suit * 23, // clip x
            0, // clip y
            23, // width
            30);

        break;
      }
    }
  }
}
