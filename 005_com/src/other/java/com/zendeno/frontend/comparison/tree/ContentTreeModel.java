/*
 * Tree model whose root is a fresh, entry-less RootNode and which gives every row access to its
 * view.
 */
package com.zendeno.frontend.comparison.tree;

import javax.swing.tree.DefaultTreeModel;

public class ContentTreeModel extends DefaultTreeModel {
    private ComparisonTreeView view;

    public ContentTreeModel(ComparisonTreeView view) {
        super(null);
        this.view = view;
        setRoot(new RootNode(this));
    }


    public ComparisonTreeView getView() {
        return view;
    }
}
