package com.welneria.framework.gui;

import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;

/**
 * Button model that shows the action's menu as a popup below the button when pressed
 * and keeps the pressed and rollover states while that popup is visible.
 */

class MenuButtonModel extends DefaultButtonModel {

    private JButton button;
    boolean closing = false;
    boolean rolloverState = false;
    final MenuToolbarAction action;

    MenuButtonModel(final MenuToolbarAction action,
                    final JButton button) {
        this.action = action;
        this.button = button;
        action.menu.getPopupMenu().addPopupMenuListener(
                new MenuPopupCloseListener(this, action));
    }

    public void setPressed(boolean flag) {
        if (flag) {
            super.setPressed(flag);

            Rectangle bounds = button.getBounds();
            action.menu.getPopupMenu().show(button.getParent(),
                    bounds.x,
                    bounds.y + bounds.height);
        } else {
            // A release is ignored while the menu is open, so the button keeps looking pressed.
            if (closing || !action.menu.getPopupMenu().isVisible()) {
                super.setPressed(flag);
            }
        }
    }

    public void setRollover(boolean flag) {
        rolloverState = flag;
        if (closing || flag || !action.menu.getPopupMenu().isVisible()) {
            super.setRollover(flag);
        }

    }

}
