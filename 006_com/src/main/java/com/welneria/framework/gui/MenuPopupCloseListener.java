/*
 * Resets a menu toolbar button's model when its menu popup closes, releasing the pressed and
 * rollover states the model held while the popup was visible.
 */
package com.welneria.framework.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MenuPopupCloseListener implements PopupMenuListener {

    final MenuToolbarAction source;
    final MenuButtonModel model;

    MenuPopupCloseListener(final MenuButtonModel model,
                           final MenuToolbarAction source) {
        this.model = model;
        this.source = source;
    }

    public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
        // The closing flag lets the model's setters apply the change even though the popup still
        // reports itself visible during this callback.
        model.closing = true;
        if (model.isPressed()) {
            model.setPressed(false);
        }
        // Rollover is restored to the last value the mouse reported, which the model kept in
        // rolloverState while the popup was open.
        if (model.isRollover()) {
            model.setRollover(model.rolloverState);
        }
        model.closing = false;
    }

    public void popupMenuCanceled(final PopupMenuEvent e) {
    }
}
