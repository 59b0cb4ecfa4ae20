/*
 * Hides a window when the user asks to close it, leaving disposal to other listeners.
 */
package app.swing.table;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
  public void windowClosing(WindowEvent e) {
    Window w = e.getWindow();
    w.hide();
  }
}
