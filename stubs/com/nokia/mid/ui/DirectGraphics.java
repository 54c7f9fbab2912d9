// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call that
// draws an image turned by a number of degrees counter-clockwise.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  /**
   * Only this method is declared; Nokia's DirectGraphics has more.
   */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
