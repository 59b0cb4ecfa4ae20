/*
 * Call-tree node whose data object is a CallNode, so every node carries payload entries. New child
 * nodes are created as further PayloadTree instances.
 */
package com.zendeno.core.model;

import java.util.Iterator;
import java.util.List;

public class PayloadTree extends CallNode2
{
    protected CallNodeData2 newData()
    {
        return new CallNode(this);
    }

    protected CallNode2 newNode() {
        return new PayloadTree();
    }

    public Iterator getPayloadIterator() {
        // Returns the inherited emptyIterator when there are no payloads; otherwise returns a
        // PayloadIterator over the live list.
        List payloads = ((CallNode) getData()).getChildren();
        if (payloads.size() == 0) {
            return emptyIterator;
        } else {
            Iterator innerIterator = payloads.iterator();
            return new PayloadIterator(this, innerIterator);
        }
    }

    public int getPayloadCount() {
        return ((CallNode) getData()).getChildren().size();
    }
}
