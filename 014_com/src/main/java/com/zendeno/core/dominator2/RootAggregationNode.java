/*
 * Root of the eager dominator tree built by DominatorTreeAnalyzer. It keeps its top-level groups
 * in a key map created with the node and finds or creates them through the shared findOrCreate,
 * with itself as parent. It converts them into its child list once.
 */
package com.zendeno.core.dominator2;

import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.aggregation.RootNode;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.core.util.collections.file.IntBlockFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class RootAggregationNode extends RootNode implements AggregationNode {

    private Map<AggregateKey, AggregatingNode> children3 = new HashMap<>();

    public RootAggregationNode(IntBlockFile indexFile, HeapObjectSet objects, ReferenceKind referenceKind, boolean orderByObjectId) {
        super(indexFile, objects, referenceKind, true, orderByObjectId);
    }

    @Override
    public AggregatingNode getOrCreateChild(AggregateKey key) {
        return AggregatingNode.findOrCreate(children3, this, key);
    }

    @Override
    public Collection<? extends AggregationNode> drainChildren() {
        // Meant to run once: the map is null afterwards.
        setChildren(new ArrayList<>(children3.values()));
        Collection<AggregatingNode> result = children3.values();
        children3 = null;
        return result;
    }

    @Override
    public AggregationNode getNested() {
        // The root does not support wrapping: both this method and nestRecursive throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public AggregationNode nestRecursive() {
        throw new UnsupportedOperationException();
    }
}
