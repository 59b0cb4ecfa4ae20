package com.welneria.framework.gui.viewselector;

import com.jidesoft.navigation.NavigationTree;

import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The navigation tree of a {@link ViewSelector}: its top-level groups and their items, painted by
 * the selector's renderer, with the root hidden. Selecting a node shows the node's item in the
 * selector; clearing the selection shows nothing new.
 */
public class ViewSelectorTree extends NavigationTree {

    private static final int BORDER_GAP = 5;
    private static final int SIDE_INSET = 8;

    private final ViewSelector selector;

    public ViewSelectorTree(DefaultTreeModel model, ViewSelector selector) {
        super(model);
        this.selector = selector;
        setName("viewSelectorTree");
        setOpaque(false);
        setRootVisible(false);
        // Row height 0: each row takes the height its renderer asks for.
        setRowHeight(0);
        setCellRenderer(selector.createRenderer());
        setBorder(createBorder());
        addTreeSelectionListener(e -> {
            ViewNode node = this.selector.getSelectedNode();
            if (node != null) {
                this.selector.showItem(node.getEffectiveItem());
            }
        });
    }

    /**
     * The border around the rows; its top inset is the {@link #getTopOffset() top offset}.
     */
    protected Border createBorder() {
        return BorderFactory.createEmptyBorder(BORDER_GAP, SIDE_INSET, BORDER_GAP, SIDE_INSET);
    }

    /**
     * The space above the first row. A scroll position equal to it counts as scrolled to the top.
     */
    public int getTopOffset() {
        return getInsets().top;
    }

    /**
     * Selects the node, scrolling it into view; the selection listener shows its item.
     */
    public void selectNode(ViewNode node) {
        TreePath path = new TreePath(node.getPath());
        scrollPathToVisible(path);
        setSelectionPath(path);
    }

    /**
     * Called after the node was removed from the model. The tree keeps no state of its own per
     * node (expansion and selection of removed paths are dropped by the tree's model listener),
     * so there is nothing left to release.
     */
    public void forgetNode(ViewNode node) {
    }

    /**
     * Lays the rows out again and repaints, for instance after items changed their titles or
     * icons.
     */
    public void refreshTree() {
        treeDidChange();
        repaint();
    }

    /**
     * The row at the top of the visible area, or -1 with no rows.
     */
    public int getFirstVisibleRow() {
        Rectangle visible = getVisibleRect();
        return getClosestRowForLocation(visible.x, visible.y);
    }
}
