/*
 * Base for tree nodes that hold one heap object, typed by the tree model a subclass returns; the
 * class descriptor comes from the item, the label is its value string, and the node type is
 * "object".
 */
package com.zendeno.frontend.treeview;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.heapwalker.outgoing.HeapNode;

import javax.swing.tree.TreeModel;

public abstract class ObjectTreeNodeBase<M extends TreeModel> extends HeapNode
{
    public ObjectTreeNodeBase(HeapItem item)
    {
        super(item);
    }

    public abstract M getModel();

    @Override
    public ClassRecord getClassDescriptor()
    {
        // Expects a non-null item, unlike toString, which allows null.
        return getItem().getClassDesc();
    }

    @Override
    public String toString()
    {
        HeapItem heapObject = getItem();
        return heapObject != null ? heapObject.getValueString() : null;
    }

    @Override
    public String getNodeType()
    {
        return "object";
    }
}
