/*
 * Links popup visibility to the owner's pending flag. Showing the popup arms it, an explicit
 * cancel reports a cancel, and hiding while still armed reports a cancel.
 */
package app.swing.table;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupCloseListener implements PopupMenuListener {
  private final ImageOptionMenu2 owner;

  PopupCloseListener(ImageOptionMenu2 owner) {
    this.owner = owner;
  }

  public void popupMenuCanceled(PopupMenuEvent e) {
    ImageOptionMenu2.setPendingOf(owner, true);
    owner.notifyCancelled();
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    if (ImageOptionMenu2.isPendingOf(owner))
      owner.notifyCancelled();
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    ImageOptionMenu2.setPendingOf(owner, true);
  }
}
