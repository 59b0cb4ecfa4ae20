/*
 * Base for top-level object nodes whose subclasses supply a typed tree model. Class data, display
 * text and type name come from the wrapped item.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.frontend.heapwalker2.ObjectNode;

import javax.swing.tree.TreeModel;

/**
 * Top-level node of an object tree that provides its own tree model.
 */
public abstract class BaseTreeNode<M extends TreeModel> extends ObjectNode {

    public BaseTreeNode(BaseTreeModel threadDump) {
        super(threadDump);
    }

    public abstract M getTypedModel();

    @Override
    public ClassData getClassData() {
        return getItem().getClassData();
    }

    @Override
    public String toString() {
        BaseTreeModel item = getItem();
        // Returns null when the node carries no item, and the item's display string otherwise.
        return item != null ? item.getDisplayString() : null;
    }

    @Override
    public String getTypeName() {
        return "object";
    }
}
