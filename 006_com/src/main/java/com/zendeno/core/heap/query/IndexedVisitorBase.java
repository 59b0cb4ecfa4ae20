/*
 * Base for record handlers that hold a holder object set and a candidate set. matches is computed
 * once, at construction, from the graph's hasVariableLength for the candidates.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectSet;

import java.util.Set;

abstract class IndexedVisitorBase extends RecordHandler {

    protected ObjectSet holder;
    protected Set candidates;
    protected boolean matches;

    protected IndexedVisitorBase(HeapAnalysis a, ObjectSet holderSet, Set candidates) {
        super(a);
        this.holder = holderSet;
        this.candidates = candidates;
        matches = getGraph().hasVariableLength(candidates);
    }

}
