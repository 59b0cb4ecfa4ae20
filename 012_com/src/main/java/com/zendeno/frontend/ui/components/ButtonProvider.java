package com.zendeno.frontend.ui.components;

import javax.swing.AbstractButton;

/**
 * Supplies a list of buttons.
 */
public interface ButtonProvider {
    /**
     * @return true if the buttons have changed
     */
    public boolean isDirty();

    /**
     * Returns the buttons.
     *
     * @return The buttons to display
     */
    public AbstractButton[] getButtons();
}
