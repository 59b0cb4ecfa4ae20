/*
 * Mouse listener that turns a click on the image list into a selection. It clears pending so the
 * closing popup is not reported as a cancel.
 */
package app.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class ItemClickListener extends MouseAdapter {
  private final JList list;
  private final ImageOptionMenu2 owner;

  ItemClickListener(ImageOptionMenu2 owner, JList list) {
    this.owner = owner;
    this.list = list;
  }

  public void mouseClicked(MouseEvent e) {
    // locationToIndex returns the nearest row to the point. Because the JList was built from the
    // owner's items array, this index selects the same object.
    int index = list
            .locationToIndex(e.getPoint());
    Object value = ImageOptionMenu2.itemsOf(
            owner)[index];
    ImageOptionMenu2.setPendingOf(owner, false);
    owner.notifySelected(value);
  }
}
