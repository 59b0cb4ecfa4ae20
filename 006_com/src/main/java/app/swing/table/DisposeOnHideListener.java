/*
 * Disposes a window when it is hidden. The event source is cast to Window, so attach this only to
 * windows.
 */
package app.swing.table;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DisposeOnHideListener extends ComponentAdapter {
  public void componentHidden(ComponentEvent e) {
    Window window = (Window) e.getComponent();
    window.dispose();
  }
}
