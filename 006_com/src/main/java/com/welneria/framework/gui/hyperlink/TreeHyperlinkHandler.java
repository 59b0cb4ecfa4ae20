/*
 * Connects hyperlink handling to a JTree whose nodes implement HyperlinkContainer. A hit uses the
 * path under the mouse, its bounds, and the renderer component for that node. A click reports the
 * TreePath as the event value.
 */
package com.welneria.framework.gui.hyperlink;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeHyperlinkHandler extends HyperlinkMouseHandler {

    public static void install ( final JTree tree, final HyperlinkListener2 listener ) {
        // The handler registers itself on the tree in its constructor, so the new instance needs
        // no further reference.
        new TreeHyperlinkHandler(tree, listener);
    }

    private TreeHyperlinkHandler(final JTree tree, final HyperlinkListener2 listener) {
        super(tree, listener);
    }

    @Override protected HyperlinkHit hitTest(final MouseEvent e) {

        final TreePath path = getPathForEvent(e);
        final JTree tree = (JTree)getComponent();

        if (path != null) {
            final Object lastNode = path.getLastPathComponent();
            // Only nodes that implement HyperlinkContainer can hold links; any other node returns
            // null, and no link is found.
            if (lastNode instanceof HyperlinkContainer) {

                final HyperlinkContainer container = (HyperlinkContainer)lastNode;
                final Rectangle position = tree.getPathBounds(path);
                final int rowLoc = tree.getRowForLocation(e.getX(), e.getY());
                // The renderer is requested as unselected, collapsed, non-leaf and unfocused, so
                // it is measured in that state rather than with the tree's actual state for the
                // node.
                final Component cell = tree.getCellRenderer().getTreeCellRendererComponent(tree, lastNode,
                                                                                     false, false, false,
                                                                                     rowLoc,false);
                return new HyperlinkHit(container, position, cell);
            }
        }
        return null;
    }

    /**
     * Protected so that subclasses can change how an event maps to a tree path; both hitTest and
     * getHitValue use it.
     */
    protected TreePath getPathForEvent( final MouseEvent e) {
        final JTree tree = (JTree)getComponent();
        return tree.getPathForLocation(e.getX(), e.getY());
    }


    @Override protected Object getHitValue ( final MouseEvent e ) {
        return getPathForEvent(e);
    }
}
