/*
 * Adapts the index-based list panel base to an ItemTree whose root children are the list rows, so
 * every index here is a child position under the tree's root. Items from getListItems are loaded
 * in bulk through setItems. Single inserts, removals and selections go straight to the
 * DefaultTreeModel after any open cell edit is stopped. Selection changes flow from the tree back
 * to the base through updateActionStates and the onSelectionChanged hook. createComponents must
 * run before the other methods, since it assigns itemTree.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.lists.core.ListPanelBase;

import java.awt.Component;
import java.awt.Point;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * List, which uses an ItemTree as the rendering component.
 */
public abstract class AbstractTreeList<E extends TreeItem> extends ListPanelBase<E> {

    protected AbstractTreeList(Component owner) {
        super(owner);
    }
    
    /**
     * Matches by identity, not equals, and scans only the root's direct children; if no row holds
     * the item, nothing is selected and nothing scrolls.
     */
    public void selectItem(E item) {
        Enumeration rootChildren = getRootNode().children();
        while (rootChildren.hasMoreElements()) {
            TreeItemNode n = (TreeItemNode)rootChildren.nextElement();
            if (n.getUserObject() == item) {
                TreePath nodePath = new TreePath(n.getPath());
                itemTree.setSelectionPath(nodePath);
                itemTree.scrollPathToVisible(nodePath);
                return;
            }
        }
    }

    private ItemTree itemTree;

    @Override
    protected void updateListData() {
        itemTree.setItems(getListItems());
    }

    @Override
    public JComponent getListComponent() {
        return itemTree;
    }

    @Override
    protected int getSelectedIndex() {
        // Always -1; the selected position is reported through getSelectedIndices instead.
        return -1;
    }

    @Override
    protected void ensureIndexIsVisible(int index) {
    }
    
    @Override
    protected int[] getSelectedIndices() {
        // The tree uses single selection, so the result has zero or one element; selecting the
        // third row gives {2}.
        TreePath selectionPath = itemTree.getSelectionPath();
        if (selectionPath == null) {
            return new int[0];
        }
        TreeItemNode node = (TreeItemNode)selectionPath.getLastPathComponent();
        return new int[] { node.getParent().getIndex(node) };
    }

    @Override
    protected void selectIndex(int from, final boolean start) {
        DefaultMutableTreeNode rootNode = getRootNode();

        // getChildAt throws ArrayIndexOutOfBoundsException when from is outside 0..childCount-1.
        final TreeItemNode n1 = (TreeItemNode)rootNode.getChildAt(from);
        itemTree.stopEditing();
        itemTree.setSelectionPath(new TreePath(n1.getPath()));
    }
    
    @Override
    protected void removeIndex(int from) {
        TreeItemNode n1 = (TreeItemNode)getRootNode().getChildAt(from);
        itemTree.stopEditing();
        // Stopping the edit first keeps the editor from staying attached to a node the model is
        // about to remove.
        getTreeModel().removeNodeFromParent(n1);
    }
    
    @Override
    protected void insertItem(E item, int position) {
        TreeItemNode node = new TreeItemNode(getTreeModel(), item);
        itemTree.stopEditing();
        // position is the child index under the root, and the model fires its own insertion event
        // for the view.
        getTreeModel().insertNodeInto(node, getRootNode(), position);
    }
    
    @Override
    protected int locationToIndex(Point p) {
        // Returns -1 when the point hits no row.
        TreePath path = itemTree.getPathForLocation(p.x, p.y);
        if (path == null) {
            return -1;
        }
        TreeItemNode node = (TreeItemNode)path.getLastPathComponent();
        return node.getParent().getIndex(node);
    }

    protected ItemTree getItemTree() {
        return itemTree;
    }

    @Override
    protected void createComponents() {
        itemTree = new ItemTree();
        // itemTree is set before delegating, so the overrides here return a tree if the base setup
        // calls them.
        super.createComponents();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // Action states are refreshed before the hook runs, and the hook gets the new and old lead
        // paths, either of which can be null.
        itemTree.addTreeSelectionListener(e -> {
            updateActionStates();
            onSelectionChanged(e.getNewLeadSelectionPath(), e.getOldLeadSelectionPath());
        });
    }
    
    protected void onSelectionChanged(TreePath newValue, TreePath oldValue) {
    }

    protected DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel)itemTree.getModel();
    }

    protected DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode)getTreeModel().getRoot();
    }
}
