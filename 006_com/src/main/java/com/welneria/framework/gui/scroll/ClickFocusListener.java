/*
 * Gives the scroll pane's viewport keyboard focus on each mouse click, so the pane's bindings for
 * focused descendants can fire.
 */
package com.welneria.framework.gui.scroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickFocusListener extends MouseAdapter {
  final ScrollPane scrollPane;
  
  ClickFocusListener(ScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    scrollPane.viewport.requestFocus();
  }
}
