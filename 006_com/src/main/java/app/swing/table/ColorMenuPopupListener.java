/*
 * Tracks popup visibility for the owning color menu and reports closes. A cancel, or hiding while
 * the visible flag is still set, calls notifyClosed; hiding after a chosen item cleared the flag
 * stays silent.
 */
package app.swing.table;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ColorMenuPopupListener implements PopupMenuListener {
    private final ColorOptionMenu owner;

    ColorMenuPopupListener(ColorOptionMenu owner) {
        this.owner = owner;
    }

    public void popupMenuCanceled(PopupMenuEvent ev) {
        ColorOptionMenu.setPopupVisible(owner, true);
        owner.notifyClosed();
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
        if (ColorOptionMenu.isPopupVisible(owner)) {
            owner.notifyClosed();
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
        ColorOptionMenu.setPopupVisible(owner, true);
    }
}
