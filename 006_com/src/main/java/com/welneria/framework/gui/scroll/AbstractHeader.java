/*
 * Base for the scroll pane's header strips: a buffered view whose preferred size comes from its
 * header model's getHeaderSize.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

public abstract class AbstractHeader extends BufferedView {

  public AbstractHeader(HeaderModel headerModel, ScrollPane scrollPane) {
    super(headerModel, scrollPane);
  }

  @Override
  public Dimension getPreferredSize() {
    return ((HeaderModel) getRenderer()).getHeaderSize();
  }
  
}
