/*
 * Header strip that scrolls vertically only: its painting offset follows the vertical bar value
 * while its horizontal offset stays zero.
 */
package com.welneria.framework.gui.scroll;

public class RowHeader extends AbstractHeader {

  public RowHeader(HeaderModel headerModel, ScrollPane scrollPane) {
    super(headerModel, scrollPane);
  }

  @Override
  protected int getOffsetY() {
    return getScrollManager().getVerticalValue();
  }
  
  @Override
  protected int getOffsetX() {
    return 0;
  }

}
