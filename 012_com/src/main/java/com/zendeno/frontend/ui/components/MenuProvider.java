package com.zendeno.frontend.ui.components;

import javax.swing.JMenuItem;

/**
 * Supplies a list of menu items.
 */
public interface MenuProvider {
    /**
     * @return true if the menu items have changed
     */
    public boolean isDirty();

    /**
     * Returns the menu items.
     *
     * @return The items to display
     */
    public JMenuItem[] getItems();
}
