/*
 * A popup menu that clears the tooltip of each item it adds and registers items built from
 * ActionWithState actions, so refreshActions can update those actions later.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This class removes the inherited tooltips from the sub items.
 */
public class ActionPopupMenu extends JPopupMenu {

    @Override
    public JMenuItem add(JMenuItem menuItem) {
        super.add(menuItem);
        // The tooltip is cleared after super.add, so an item that already has one loses it too.
        menuItem.setToolTipText(null);
        return menuItem;
    }

    @Override
    public JMenuItem add(final Action action) {
        JMenuItem menuItem = super.add(action);
        // Items built from an Action take the action's short description as their tooltip, so it
        // is cleared here after creation.
        menuItem.setToolTipText(null);
        if (action instanceof ActionWithState) {
            ((ActionWithState) action).registerMenuItem(menuItem);
        }
        return menuItem;
    }

    /**
     * Visits only direct children that are buttons; separators, other components and the items of
     * nested submenus are skipped.
     */
    public void refreshActions() {
        Component[] components = getComponents();
        for (Component component : components) {
            if (component instanceof AbstractButton) {
                Action action = ((AbstractButton) component).getAction();
                if (action instanceof ActionWithState) {
                    ((ActionWithState) action).updateState();
                }
            }
        }
    }
}
