/*
 * Template for outgoing builders. build prepares the object set and an OUTGOING RootNode backed by
 * a temporary block file, then lets the subclass fill its first level. buildFor fills a node's
 * children from its incoming set on first request. Subclasses choose the walk in fill, and
 * isTransitive is stored in the root.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.common.model.aggregation.AggregateList;
import com.zendeno.core.common.model.aggregation.AggregateReferences;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.sequence.IntSequence;

import java.io.IOException;

abstract class ReferenceBuilder {
    protected final HeapAnalysis context;

    protected abstract void fill(IntSequence instances, HeapNode root) throws IOException;
    protected abstract boolean isTransitive();

    public ReferenceBuilder(HeapAnalysis context) {
        this.context = context;
    }

    public AggregateReferences build(int objectId, boolean local) throws IOException {
        // Runs before the object set is prepared and before any walk.
        context.getTraverser().locateNodeClasses();

        IntBlockFile treeFile = IntBlockFile.createTemporaryNamed("jmo", true);
        HeapObjectSet prepared = context.getObjectSet(objectId);

        RootNode root = new RootNode(treeFile, prepared, RootNode.Kind.OUTGOING, isTransitive(), local);

        prepared.retainSecondCloseable(root);

        fill(prepared.getObjects(), root);
        return new AggregateReferences(root.getChildren());
    }

    public AggregateList buildFor(HeapNode node) throws IOException {
        // Only a node without children is filled, so repeated calls return the first result.
        if (node.getChildren() == null)
            fill(node.getIncomingSet(), node);

        return new AggregateList(node.getChildren());
    }
}
