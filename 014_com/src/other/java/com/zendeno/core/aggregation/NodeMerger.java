/*
 * Finishes one level of aggregation. Every collected child, and the optional recursive node, is
 * flushed to its outgoing set. The children are then attached to the parent, either directly or
 * under the recursive node, and an optional callback is invoked on them. Whether instance nodes
 * merge transitively is read once from a system property.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NodeMerger {

    /**
     * Defaults to true. A value other than "true", ignoring case, disables merging.
     */
    public static final boolean mergeTransitiveIncoming = Boolean.parseBoolean(
        System.getProperty("zendeno.mergedTransitiveIncoming", "true"));

    public static long getMergedCount(HeapNode heapNode) {
        // For example, an AGGREGATED_INSTANCE node with object id 42 yields 42, and any other node
        // yields 0.
        return mergeTransitiveIncoming && heapNode.getType() == ReferenceType.AGGREGATED_INSTANCE ?
                heapNode.getObjectId() : 0;
    }

    public static void mergeNodes(
            Map<AggregateKey, HeapNode> nodeMap, HeapNode parent,
            HeapNode alternateRoot, MergeCallback callBack) throws IOException {
        for (HeapNode node : nodeMap.values()) {
            node.flushToOutgoing();
        }

        if (alternateRoot != null) {
            alternateRoot.flushToOutgoing();
            // The recursive node reuses the parent's incoming set instead of computing its own.
            alternateRoot.shareIncoming(parent);
        }

        List<HeapNode> children = new ArrayList<>(nodeMap.values());
        if (alternateRoot != null) {
            // The parent is marked whenever a recursive node was created, even when that node is
            // not inserted.
            parent.setMarked(true);
        }
        // An alternate root with a different reference count sits between the parent and the collected children
        if (alternateRoot != null && alternateRoot.getRefCount() != parent.getRefCount()) {
            parent.setChildren(Collections.singletonList(alternateRoot));
            alternateRoot.setChildren(children);
        } else {
            parent.setChildren(children);
        }

        // The callback receives only the collected children, never the recursive node.
        if (callBack != null) {
            callBack.process(children);
        }
    }

    public interface MergeCallback {
        void process(List<HeapNode> nodes) throws IOException;
    }
}
