/*
 * A tree node holding one heap object in the reference views. Subclasses build a tree model of
 * type `M` for the node, while this class takes the class descriptor and label from the wrapped
 * object and reports a fixed node type.
 */
package com.zendeno.frontend.heapwalker.menus;

import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.heapwalker.outgoing.AbstractObjectNode;

import javax.swing.tree.TreeModel;

public abstract class ReferenceNode<M extends TreeModel> extends AbstractObjectNode {
    public ReferenceNode(HeapObject object, ViewComponent<FrontendSession> viewComponent) {
        super(object, viewComponent);
    }

    public abstract M createTreeModel();

    @Override
    public ClassDescriptor2 getHeapItem() {
        return this.getObject().getClassDescriptor();
    }

    @Override
    public String toString() {
        HeapObject item = this.getObject();
        if (item != null) {
            return item.getDisplayName();
        }
        return null;
    }

    @Override
    public String getNodeType() {
        return "object";
    }

}
