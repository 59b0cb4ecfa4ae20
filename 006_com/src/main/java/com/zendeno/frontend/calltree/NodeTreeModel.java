/*
 * Tree model that keeps its owning view and starts with an empty RootNode; nodes reach the view
 * through it.
 */
package com.zendeno.frontend.calltree;

import javax.swing.tree.DefaultTreeModel;

public class NodeTreeModel extends DefaultTreeModel {
    private ComparisonTreeView view;

    public NodeTreeModel(ComparisonTreeView view) {
        // The root needs this model, so it is set after construction.
        super(null);
        this.view = view;
        setRoot(new RootNode(this));
    }

    public ComparisonTreeView getView() {
        return view;
    }
}
