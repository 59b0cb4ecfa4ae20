/*
 * Header strip that scrolls sideways only: its painting offset follows the horizontal bar value
 * while its vertical offset stays zero.
 */
package com.welneria.framework.gui.scroll;

public class ColumnHeader extends AbstractHeader {

  public ColumnHeader(HeaderModel headerModel, ScrollPane scrollPane) {
    super(headerModel, scrollPane);
  }

  @Override
  protected int getOffsetY() {
    return 0;
  }

  @Override
  protected int getOffsetX() {
    return getScrollManager().getHorizontalValue();
  }
}
