/*
 * Wraps a call tree node so hidden elements are matched by node id, against raw node data in
 * matches and against other wrappers in equals.
 */
package com.zendeno.frontend.hiddenelements;

import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.calltree2.CallTreeNode;

public class ElementItem {
    private CallTreeNode item;

    public ElementItem(CallTreeNode item) {
        this.item = item;
    }

    public boolean matches(CallNodeData2 data) {
        return item.getCallNode().getNodeId().equals(data.getNodeId());
    }

    public CallTreeNode getItem() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals an ElementItem.
        if (o == null || getClass() != o.getClass()) return false;
        ElementItem item1 = (ElementItem) o;
        return item.getCallNode().getNodeId().equals(item1.item.getCallNode().getNodeId());
    }

    @Override
    public int hashCode() {
        return item.hashCode();
    }
}
