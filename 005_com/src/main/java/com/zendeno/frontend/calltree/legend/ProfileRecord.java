package com.zendeno.frontend.calltree.legend;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base of the nodes of the call tree legend and heap walker trees; the user object is the text
 * the node shows.
 */
public class ProfileRecord extends DefaultMutableTreeNode {

    public ProfileRecord() {
    }

    public ProfileRecord(Object userObject) {
        super(userObject);
    }
}
