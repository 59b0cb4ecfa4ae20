// Stand-in for the commercial JIDE class of this name (com.jidesoft.tree), written only with the members this project calls.
package com.jidesoft.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Shows the nodes of another tree model that pass a filter, together with the ancestors of such
 * nodes (unless empty parents are hidden or only leaves may match).
 */
public class FilterableTreeModel extends DefaultTreeModel {
    private final TreeModel model;
    private Predicate<Object> filter;
    private boolean hideEmptyParentNode = true;
    private boolean matchesLeafNodeOnly;

    public FilterableTreeModel(TreeModel model) {
        super(model.getRoot() instanceof TreeNode ? (TreeNode) model.getRoot() : new DefaultMutableTreeNode());
        this.model = model;
        model.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                refresh();
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                refresh();
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
                refresh();
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                refresh();
            }
        });
    }

    public TreeModel getActualModel() {
        return model;
    }

    /** Sets the node filter (null shows everything) and refreshes. */
    public void setFilter(Predicate<Object> filter) {
        this.filter = filter;
        refresh();
    }

    public void setHideEmptyParentNode(boolean hide) {
        this.hideEmptyParentNode = hide;
    }

    public void setMatchesLeafNodeOnly(boolean leafOnly) {
        this.matchesLeafNodeOnly = leafOnly;
    }

    /** Tells the listeners that the whole tree changed. */
    public void refresh() {
        Object root = getRoot();
        fireTreeStructureChanged(this, root == null ? null : new Object[]{root}, null, null);
    }

    @Override
    public Object getRoot() {
        return model == null ? super.getRoot() : model.getRoot();
    }

    private boolean passes(Object node) {
        if (filter == null) {
            return true;
        }
        boolean leaf = model.isLeaf(node);
        if (filter.test(node) && (!matchesLeafNodeOnly || leaf)) {
            return true;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            if (passes(model.getChild(node, i))) {
                return true;
            }
        }
        return !leaf && !hideEmptyParentNode && filter.test(node);
    }

    private List<Object> visibleChildren(Object parent) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(parent); i++) {
            Object child = model.getChild(parent, i);
            if (passes(child)) {
                out.add(child);
            }
        }
        return out;
    }

    @Override
    public int getChildCount(Object parent) {
        return model == null ? super.getChildCount(parent) : visibleChildren(parent).size();
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (model == null) {
            return super.getChild(parent, index);
        }
        List<Object> children = visibleChildren(parent);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return model == null ? super.getIndexOfChild(parent, child) : visibleChildren(parent).indexOf(child);
    }

    @Override
    public boolean isLeaf(Object node) {
        return model == null ? super.isLeaf(node) : model.isLeaf(node);
    }
}
