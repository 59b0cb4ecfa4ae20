package com.welneria.framework.gui.tree;

import com.welneria.framework.doc.JavadocPanel;
import com.welneria.framework.gui.search.SearchableTreeView;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model that knows its tree and a listener that is told about changes. This class is always editable.
 */
@SuppressWarnings("serial")
public class ConfigurableTreeModel extends DefaultTreeModel {
    /**
     * Stays null until setTree or bindTree is called, and check nodes read it to refresh and
     * collapse.
     */
    private SearchableTreeView tree;
    private JavadocPanel changeListener;

    public ConfigurableTreeModel(TreeNode root, JavadocPanel changeListener) {
        super(root);
        this.changeListener = changeListener;
    }

    /**
     * Returns the tree for which this is the model.
     * 
     * @return the tree for which this is the model
     */
    public SearchableTreeView getTree() {
        return this.tree;
    }

    /**
     * Sets the tree for which this is the model.
     * 
     * @param tree the tree for which this is the model
     */
    public void setTree(SearchableTreeView tree) {
        this.tree = tree;
    }

    /**
     * Besides storing the tree, this marks the controller as bound to a model, which setTree does
     * not.
     */
    public void bindTree(CheckTreeController tree) {
        this.tree = tree;
        tree.setModelBound(true);
    }

    public JavadocPanel getChangeListener() {
        return changeListener;
    }

    /**
     * Returns whether check changes are applied to the nodes and reported to the change listener.
     * 
     * @return always <code>true</code>
     */
    public boolean isEditable() {
        return true;
    }
}
