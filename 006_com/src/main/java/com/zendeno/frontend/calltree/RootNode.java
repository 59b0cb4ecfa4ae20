/*
 * Hidden root with no diff context and an empty label.
 */
package com.zendeno.frontend.calltree;

public class RootNode extends DiffCallTreeNode {
    public RootNode(NodeTreeModel model) {
        super(null, model);
    }

    @Override
    protected String getLabel() {
        return "";
    }
}
