/*
 * Exits the JVM when its window is closed, after a dispose-on-close frame is disposed.
 */
package com.welneria.framework.gui.scroll;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter {
  @Override
  public void windowClosed(WindowEvent e) {
    System.exit(0);
  }
}
