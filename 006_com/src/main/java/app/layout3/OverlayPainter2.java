/*
 * Paints its body by calling the inherited drawBar and then drawLeftBar.
 */
package app.layout3;

import java.awt.Graphics2D;

class OverlayPainter2 extends Layer2 {

  void drawBody(Graphics2D g) {
    drawBar(g);
    drawLeftBar(g);
  }
}
