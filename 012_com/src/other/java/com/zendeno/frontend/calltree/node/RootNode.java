package com.zendeno.frontend.calltree.node;

/**
 * Root node of profile call trees.
 */
public class RootNode extends ProfileNode {

    public RootNode(ProfileTreeModel model) {
        // The root holds no comparison data; null data marks it as the root elsewhere in this
        // code.
        super(null, model);
    }

    protected String getName() {
        return "";
    }
}
