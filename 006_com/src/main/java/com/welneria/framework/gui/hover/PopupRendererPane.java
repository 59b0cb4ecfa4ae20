/*
 * A CellRendererPane whose add only returns the component without adopting it, so components
 * painted through it stay in their own parent container.
 */
package com.welneria.framework.gui.hover;

import java.awt.Component;

import javax.swing.CellRendererPane;

class PopupRendererPane extends CellRendererPane {
    final PopupPanel owner;

    PopupRendererPane(PopupPanel owner) {
        this.owner = owner;
    }

    @Override
    public Component add(Component comp) {
        return comp;
    }
}
