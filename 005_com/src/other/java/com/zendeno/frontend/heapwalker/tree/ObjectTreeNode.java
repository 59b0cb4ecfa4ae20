/*
 * Tree node that wraps one heap item. It reports the item's class info, shows its display string
 * as its text and is exported under the element name "object". Each subclass decides which tree
 * model it creates.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.graph.tree.TreeNodeBase;

import javax.swing.tree.TreeModel;

/**
 * Base class for object nodes within a tree showing heap instances.
 */
public abstract class ObjectTreeNode<M extends TreeModel> extends TreeNodeBase
{

    public ObjectTreeNode(HeapItem object)
    {
        super(object);
    }

    public abstract M createModel();

    @Override
    public ClassInfo getHeapInfo()
    {
        // Unlike toString, this does not check for a missing object, so calling it on a node with
        // no object fails.
        return getObject().getClassInfo();
    }

    @Override
    public String toString()
    {
        HeapItem item = getObject();
        if (item != null)
        {
            return item.getDisplayString();
        }
        // With no object, toString returns null instead of text.
        return null;
    }

    @Override
    public String getElementName()
    {
        return "object";
    }
}
