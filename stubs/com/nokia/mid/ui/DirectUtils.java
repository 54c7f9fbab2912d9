// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands the turned image on
// to MIDP 2.0's Graphics.drawRegion with the matching Sprite transform (Sprite turns clockwise).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
          case 90: transform = Sprite.TRANS_ROT270; break;
          case 270: transform = Sprite.TRANS_ROT90; break;
          // 180 degrees and the flip flags draw the image unturned in this stub, unlike Nokia's
          // DirectGraphics, which applies them.
          default: transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
