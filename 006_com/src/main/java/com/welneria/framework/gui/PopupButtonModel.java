/*
 * Button model for PopupMenuButton that shows the button's popup menu below it when pressed and
 * holds the pressed and rollover looks while the popup is open; PopupCloseListener releases them
 * on close.
 */
package com.welneria.framework.gui;

import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.JPopupMenu;

class PopupButtonModel extends DefaultButtonModel {

    boolean closing = false;
    boolean rolloverState = false;
    /**
     * The close listener is added on the first press that finds a popup, since the menu may be
     * created lazily and must be listened to only once.
     */
    private boolean listenerAdded = false;
    final PopupMenuButton button;

    PopupButtonModel(final PopupMenuButton button) {
        this.button = button;
    }

    public void setPressed(boolean flag) {
        if (flag) {
            super.setPressed(flag);

            Rectangle bounds = button.getBounds();
            JPopupMenu popupMenu = button.resolvePopupMenu();
            if (popupMenu != null) {
                if (!listenerAdded) {
                    popupMenu.addPopupMenuListener(new PopupCloseListener(this));
                    listenerAdded = true;
                }
                // The popup is placed in the parent's coordinates at the button's left edge, just
                // below its bottom.
                popupMenu.show(button.getParent(), bounds.x, bounds.y + bounds.height);
            }
        } else {
            // Release is ignored while the popup is visible so the button stays pressed; it goes
            // through while closing, or when there is no popup.
            if (closing || button.resolvePopupMenu() == null || !button.resolvePopupMenu().isVisible()) {
                super.setPressed(flag);
            }
        }
    }

    public void setRollover(boolean flag) {
        rolloverState = flag;
        // Rollover on always applies; rollover off is held back while the popup shows, with the
        // wanted value kept in rolloverState.
        if (closing || flag || button.resolvePopupMenu() == null || !button.resolvePopupMenu().isVisible()) {
            super.setRollover(flag);
        }

    }
}
