package com.app.ui;

import java.awt.Component;

import javax.swing.JLayeredPane;

/**
 * Layered pane without layout manager whose children all fill its whole area.
 */
public class FillLayeredPane extends JLayeredPane {

    /**
     * Every child gets the full size of the pane regardless of its layer or preferred size.
     */
    public void doLayout() {
        final Component[] children = getComponents();
        for (int i = 0, len = getComponentCount(); i < len; i++) {
            children[i].setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
