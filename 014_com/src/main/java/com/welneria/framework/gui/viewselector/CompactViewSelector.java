/*
 * Variant of the selector whose content is the bare tree, with no scroll pane, no icon layer and
 * an empty tree border, and whose minimum and maximum sizes equal its preferred size, so layouts
 * neither stretch nor squeeze it.
 */
package com.welneria.framework.gui.viewselector;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;

@SuppressWarnings("rawtypes")
public class CompactViewSelector extends ViewSelector {

    public CompactViewSelector(int width) {
        super(width, null);
    }

    @Override
    protected JComponent createContentPane(Icon icon) {
        // This works because the superclass constructor creates the tree before it calls this
        // method.
        return getTree();
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    protected ViewSelectorTree createTree(DefaultTreeModel model) {
        return new ViewSelectorTree(model, this) {
            @Override
            protected Border createBorder() {
                return BorderFactory.createEmptyBorder();
            }
        };
    }
}
