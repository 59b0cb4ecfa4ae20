package com.welneria.framework.gui.scroll;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;

/**
 * A keyboard scroll action of the scroll pane, bound under the look and feel's scroll pane action
 * names: arrow keys scroll by one unit or by one block, Home and End go to the start or the end.
 */
class ScrollAction extends AbstractAction {
  final ScrollPane scrollPane;
  private final int keyCode;
  private final boolean block;

  ScrollAction(ScrollPane scrollPane, int keyCode, boolean block) {
    this.scrollPane = scrollPane;
    this.keyCode = keyCode;
    this.block = block;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    switch (keyCode) {
      case KeyEvent.VK_UP:
        scroll(scrollPane.getVerticalBar(), -1);
        break;
      case KeyEvent.VK_DOWN:
        scroll(scrollPane.getVerticalBar(), 1);
        break;
      case KeyEvent.VK_LEFT:
        scroll(scrollPane.getHorizontalBar(), -1);
        break;
      case KeyEvent.VK_RIGHT:
        scroll(scrollPane.getHorizontalBar(), 1);
        break;
      case KeyEvent.VK_HOME:
        setValue(scrollPane.getVerticalBar(), 0);
        setValue(scrollPane.getHorizontalBar(), 0);
        break;
      case KeyEvent.VK_END:
        scrollPane.scrollToEnd();
        break;
    }
  }

  private void scroll(JScrollBar bar, int direction) {
    // a hidden bar has no range to scroll
    if (!bar.isVisible())
      return;

    if (block)
      scrollPane.scrollByBlocks(bar, direction);
    else
      scrollPane.scrollByUnits(bar, direction, 1);
  }

  private void setValue(JScrollBar bar, int value) {
    if (bar.isVisible())
      bar.setValue(value);
  }
}
