/*
 * Routes key events from the searched component to the quick search controller. Presses of
 * navigation keys, Escape, Enter, arrows, Backspace and F3 become controller calls, and plain
 * printable typed characters become search input; releases are ignored.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Handle key typed and other quick search related key events.
 */
public class QuickSearchKeyListener implements KeyListener {
  private static final int KEY_LIMIT = 14;

  private QuickSearchController controller;

  public QuickSearchKeyListener(QuickSearchController controller) {
    this.controller = controller;
  }

  /**
   * Passes navigation, backspace and F3 keys on to the controller.
   * @param event
   */
  @Override
  public void keyPressed(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_HOME:
      case KeyEvent.VK_END:
      case KeyEvent.VK_PAGE_DOWN:
      case KeyEvent.VK_PAGE_UP:
      case KeyEvent.VK_ESCAPE:
      case KeyEvent.VK_ENTER:
        // Horizontal moves, paging, Escape and Enter all go to handleEscape instead of stepping
        // the match.
        controller.handleEscape(event);
        break;
      case KeyEvent.VK_UP:
        controller.handlePrevious(event);
        break;
      case KeyEvent.VK_DOWN:
        controller.handleNext(event);
        break;
      case KeyEvent.VK_BACK_SPACE:
        controller.handleBackspace(event);
        break;
      case KeyEvent.VK_F3:
        // Alt+F3 starts a search, Shift+F3 steps back, plain F3 steps forward; Alt wins when both
        // are held.
        if (event.isAltDown()) {
          controller.startSearch(event);
        } else if (event.isShiftDown()) {
          controller.handlePrevious(event);
        } else {
          controller.handleNext(event);
        }
        break;
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // Do not bother
  }

  @Override
  public void keyTyped(KeyEvent e) {
    // ignore modifier keys
    if ((e.getModifiers() & (KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK | KeyEvent.META_MASK)) != 0) {
      // Characters typed with Alt, Ctrl or Meta are shortcuts, not search text.
      return;
    }
    // ignore ambiguous keys
    if (Character.isISOControl(e.getKeyChar())) {
      // Control characters such as backspace also arrive as typed keys; keyPressed handles those
      // instead.
      return;
    }
    controller.handleKeyTyped(e);
  }

}
