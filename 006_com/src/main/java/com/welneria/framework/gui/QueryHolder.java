package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Supplies extra query controls (for example a class filter field) that a filter bar adds after its
 * own controls.
 */
public interface QueryHolder {

    /**
     * Adds the extra controls to the given bar.
     */
    void populateToolbar(JComponent component);
}
