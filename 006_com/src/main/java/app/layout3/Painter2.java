/*
 * Paints its body as a single dot using the inherited drawDot.
 */
package app.layout3;

import java.awt.Graphics2D;

class Painter2 extends Layer2 {
   void drawBody(Graphics2D graphics) {
      this.drawDot(graphics);
   }
}
