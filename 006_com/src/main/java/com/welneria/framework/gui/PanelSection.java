package com.welneria.framework.gui;

import javax.swing.JPanel;

/**
 * A group of rows that a section adds to a shared parent panel. The section keeps no panel of its
 * own: add puts its components into the parent, and refreshComponents brings the same components
 * up to date later.
 */
public interface PanelSection {

    void add(JPanel parentPanel);

    /**
     * Called on the panel that add was called with, once the state shown by the section changed.
     */
    void refreshComponents(JPanel parentPanel);
}
