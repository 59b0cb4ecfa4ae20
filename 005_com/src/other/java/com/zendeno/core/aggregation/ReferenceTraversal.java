/*
 * Shared driver for the outgoing tree builders: buildTree creates the root tree for a result page
 * and lets the subclass expand it, and viewReferences expands further nodes on demand.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.response.failure.NodeList2;
import com.zendeno.core.api.response.failure.NodeListResult;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.util.collections.store.ObjectStore;
import com.zendeno.core.util.ids.IdSet;

import java.io.IOException;

abstract class ReferenceTraversal {

    protected final HeapAnalysis session;

    public ReferenceTraversal(HeapAnalysis session) {
        this.session = session;
    }

    public NodeListResult buildTree(int mainPage, boolean resolveCollections) throws IOException {
        // The merge handler is prepared before any expansion, and the tree is registered with its
        // page before expand fills it.
        session.getMergeHandler().prepare();
        ObjectStore jmoStore = ObjectStore.create("jmo", true);
        ObjectPage page = session.getResultSet(mainPage);
        ReferenceTree tree = new ReferenceTree(jmoStore, page, ReferenceTree.Direction.OUTGOING, isTransitive(), resolveCollections);
        page.addToSecondGroup(tree);
        expand(page.getPages(), tree);
        return new NodeListResult(tree.getChildren());
    }

    protected abstract boolean isTransitive();

    protected abstract void expand(IdSet instances, MergedReference mergedReference) throws IOException;

    public NodeList2 viewReferences(MergedReference mergedReference) throws IOException {
        // Expands a node from its reference paths only once; later calls return the children
        // already stored.
        if (mergedReference.getChildren() == null) {
            IdSet referencePaths = mergedReference.getReferencePaths();
            expand(referencePaths, mergedReference);
        }
        return new NodeList2(mergedReference.getChildren());
    }

}
