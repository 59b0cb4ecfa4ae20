package com.welneria.framework.gui.treemap.handler;

import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.gui.treemap.TreeMapHandler;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.welneria.framework.gui.treemap.footer.FooterContext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Selects the node under the pointer on a left click, activates it on a double click and shows
 * the node under the pointer as tool tip. Footers below the tree map follow it through this handler.
 */
public class DefaultTreeMapHandler extends MouseAdapter implements TreeMapHandler, FooterContext {
    private final TreeMapComponent component;

    public DefaultTreeMapHandler(TreeMapComponent component) {
        this.component = component;
    }

    @Override
    public TreeMapComponent getTree() {
        return component;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        component.addChangeListener(listener);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        component.selectNodeAt(e);
        if (e.getClickCount() == 2) {
            component.activateNode();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        TreeMapNode node = component.getNodeAt(e.getX(), e.getY());
        component.setToolTipText(node == null ? null : node.getHtmlLabel());
    }
}
