/*
 * Shows a flat list of TreeItems as direct children of a hidden root, each wrapped in a
 * TreeItemNode bound to this tree's model. setItems replaces the whole list at once and clears the
 * dirty flag. setDirty and fireStateChanged are package-private, so only code in this package
 * marks changes and notifies the registered change listeners.
 */
package com.welneria.framework.gui.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of checkable items shown as a flat list under a hidden root.
 */
public class ItemTree extends BaseTree {
    
    private boolean dirty = false;
    /**
     * A HashSet, so adding a listener twice keeps one entry, and the notification order is
     * unspecified.
     */
    private Set<ChangeListener> changeListeners = new HashSet<>();
    
    public ItemTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    @Override
    protected boolean showRootHandles() {
        return false;
    }

    @Override
    protected boolean showRoot() {
        return false;
    }
    
    public void addChangeListener(ChangeListener listener) {
        this.changeListeners.add(listener);
    }
    
    public void removeChangeListener(ChangeListener listener) {
        this.changeListeners.remove(listener);
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    void setDirty(boolean value) {
        this.dirty = value;
    }

    public void setItems(List<? extends TreeItem> items) {
        dirty = false;
        try {
            // Any exception from closing the open edit is swallowed so the reload still happens.
            stopEditing();
        } catch (Exception e) {
        }
        DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
        
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
        root.removeAllChildren();
        for (TreeItem item : items) {
            TreeItemNode node = new TreeItemNode(treeModel, item);
            root.add(node);
        }
        // One structure event after all adds refreshes the view once rather than once per node.
        treeModel.nodeStructureChanged(root);
    }
    
    /**
     * Returns the items in row order in a new list, so changes to that list do not reach the tree.
     */
    public List<TreeItem> getItems() {
        DefaultMutableTreeNode rootNode = getRootNode();
        
        List<TreeItem> items = new ArrayList<>(rootNode.getChildCount());
        for (int i=0;i<rootNode.getChildCount();i++) {
            items.add((TreeItem)(getItemNode(i).getUserObject()));
        }
        return items;
    }
    
    public boolean isCheckedAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside the current rows.
        return getItemNode(index).isChecked();
    }
    
    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode)getModel().getRoot();
    }
    
    private TreeItemNode getItemNode(int index) {
        return (TreeItemNode)getRootNode().getChildAt(index);
    }
    
    void fireStateChanged(Object source) {
        ChangeEvent e = new ChangeEvent(source);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(e);
        }
    }
}
