package com.welneria.framework.gui;

import javax.swing.JPanel;

public interface PanelHost
{
    void add(JPanel panel);

    /**
     * Optional hook. Implementations may leave it out.
     */
    default void refreshComponents(JPanel panel)
    {
        // do nothing by default
    }
}
