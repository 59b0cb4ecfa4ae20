/*
 * Keeps the list selection under the mouse pointer, so the highlight follows the mouse as it moves
 * over the images.
 */
package app.swing.table;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;

class ItemHoverListener extends MouseMotionAdapter {
  private final JList list;

  private final ImageOptionMenu2 owner;

  ItemHoverListener(ImageOptionMenu2 owner, JList list) {
    this.owner = owner;
    this.list = list;
  }

  public void mouseMoved(MouseEvent e) {
    int index = list.locationToIndex(e.getPoint());
    list.setSelectedIndex(index);
  }
}
