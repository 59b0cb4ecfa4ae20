/*
 * Layered pane whose layout stretches every child to the pane's full width and height, whatever
 * their preferred sizes.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JLayeredPane;

public class FillLayeredPane extends JLayeredPane {
    public void doLayout() {
        Component[] components = getComponents();
        int count = getComponentCount();

        for (int x = 0; x < count; x++) {
            components[x].setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
