/*
 * Top node of every comparison model, with no diff entry, so its label is empty and its deltas are
 * null.
 */
package com.zendeno.frontend.comparison.tree;

public class RootNode extends ComparisonRowNode {
    public RootNode(ContentTreeModel treeModel) {
        super(null, treeModel);
    }
}
