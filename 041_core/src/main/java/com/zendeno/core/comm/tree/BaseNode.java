/*
 * Abstract Swing tree node whose user object carries its label; subclasses supply getName, and
 * getSource defaults to INSTANCE_OF_CLASS.
 */
package com.zendeno.core.comm.tree;

import com.zendeno.core.model.HeapItemType;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class BaseNode extends DefaultMutableTreeNode {
    public BaseNode(Object userObject) {
        super(userObject);
    }

    public abstract String getName();

    public HeapItemType getSource() {
        return HeapItemType.INSTANCE_OF_CLASS;
    }

}
