/*
 * Declares a drawable that can also paint an overlay onto a Graphics2D context.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;

interface Overlay2 extends Drawable {
  public void paintOverlay(Graphics2D g);
}
