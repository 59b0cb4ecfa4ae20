/*
 * Callback that paints content into a buffered view using the given graphics.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Graphics2D;

public interface Painter {

  void paintLayer(BufferedView bufferedView, Graphics2D g);
  
}
