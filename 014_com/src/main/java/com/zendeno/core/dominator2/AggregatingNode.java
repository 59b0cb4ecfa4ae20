/*
 * Child node used while the eager dominator tree is built. Children are kept in a key map so that
 * repeated dominator chains reach the same node, and drainChildren later turns the map into the
 * ordinary child list. A wrapper node forwards lookups to its single nested child. nestRecursive
 * creates such a wrapper below this node and moves the current children under it.
 */
package com.zendeno.core.dominator2;

import com.zendeno.core.aggregation.HeapNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.core.util.collections.file.IntIterable;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class AggregatingNode extends HeapNode implements AggregationNode {

    private Map<AggregateKey,AggregatingNode> children2;

    private AggregatingNode(HeapNode parent, ReferenceType type, long objectId, long address, int depth) {
        super(parent, type, objectId, address, depth);
    }

    AggregatingNode(HeapNode parent, AggregateKey key) {
        this(parent, key.getType(), key.getObjectId(), key.getAddress(), key.getDepth());
    }

    @Override
    public AggregatingNode getOrCreateChild(AggregateKey key) {
        if (isWrapper()) {
            return getNested().getOrCreateChild(key);
        }
        if (children2 == null) {
            children2 = new HashMap<>();
        }
        return findOrCreate(children2, this, key);
    }

    static AggregatingNode findOrCreate(Map<AggregateKey,AggregatingNode> map, HeapNode parent, AggregateKey key) {
        // The new child serves as its own map key, so a lookup with a NodeHeader finds it only
        // when the header and the node compare equal. OBJECTS_IN_SET leaves get an incoming set
        // but no outgoing set.
        AggregatingNode child = map.get(key);
        if (child == null) {
            child = new AggregatingNode(parent, key);
            child.initIncoming();
            if (key.getType() != ReferenceType.OBJECTS_IN_SET) {
                child.initOutgoing();
            }
            map.put(child, child);
        }
        return child;
    }

    @Override
    public Collection<? extends AggregationNode> drainChildren() {
        if (isWrapper()) {
            return Collections.singletonList(getNested());
        }
        if (children2 == null) {
            setChildren(Collections.emptyList());
            return Collections.emptyList();
        }
        setChildren(new ArrayList<>(children2.values()));
        Collection<AggregatingNode> result = children2.values();
        children2 = null;
        return result;
    }

    @Override
    public AggregationNode getNested() {
        // Valid only after a child list has been set, as nestRecursive does for the node it wraps.
        return (AggregationNode)getChildren().get(0);
    }

    @Override
    public AggregationNode nestRecursive() {
        // Example: an instance node with children X and Y and outgoing objects 3 and 9 ends up
        // with the new wrapper as its only child. The wrapper becomes parent of X and Y and holds
        // 3 and 9 in its own outgoing set, while this node stays marked.
        setMarked(true);
        // the current children move below a new recursive wrapper node
        AggregatingNode wrapper = new AggregatingNode(this, ReferenceType.AGGREGATED_CLASS_RECURSIVE,
                getObjectId(), getAddress(), getDepth());
        setChildren(Collections.singletonList(wrapper));
        wrapper.children2 = children2;
        if (children2 != null) {
            for (AggregatingNode inner : children2.values()) {
                inner.parent = wrapper;
            }
            children2 = null;
        }
        wrapper.initOutgoing();
        IntSequence outgoingSet = getOutgoingSet();
        // IntIterable sets are read through their sequential iterator; other sets use the plain
        // iterator.
        IntIterator iterator = outgoingSet instanceof IntIterable ? ((IntIterable) outgoingSet).sequentialIterator() : outgoingSet.iterator();
        while (iterator.hasNext()) {
            wrapper.addObject(iterator.next());
        }
        return wrapper;
    }
}
