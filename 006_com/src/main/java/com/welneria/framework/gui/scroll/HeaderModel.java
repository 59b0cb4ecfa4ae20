/*
 * Painter for a header strip that also supplies the header's preferred size.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

public interface HeaderModel extends Painter {

  Dimension getHeaderSize();
  
}
