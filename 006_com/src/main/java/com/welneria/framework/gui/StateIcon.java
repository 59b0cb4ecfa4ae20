/*
 * Presents a BadgedIcon as a separate Icon of the same size that paints it in the state chosen by
 * a subclass. This lets one BadgedIcon serve several looks, with every size query delegated back
 * to it.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

abstract class StateIcon implements Icon {

    final BadgedIcon owner;

    StateIcon(final BadgedIcon owner) {
        this.owner = owner;
    }

    public int getIconWidth() {
        return owner.getIconWidth();
    }

    public int getIconHeight() {
        return owner.getIconHeight();
    }

    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        owner.paintState(c, g, x, y, getState());
    }

    protected abstract IconState getState();
}
