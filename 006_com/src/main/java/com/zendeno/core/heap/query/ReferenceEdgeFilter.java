/*
 * Pair visitor that ReferrersCollector uses when expanding an entry. compare records whether the
 * source and target descriptors are among the collector's candidates and accepts the pair if
 * either is. visit then adds ids from the matched side to the collector's result set.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.backref.path.PairVisitor;
import com.zendeno.core.model.ReferenceDescriptor;

import java.io.IOException;

public class ReferenceEdgeFilter implements PairVisitor {
    boolean sourceMatched;
    boolean targetMatched;
    final ReferrersCollector collector;

    public ReferenceEdgeFilter(ReferrersCollector collector) {
        this.collector = collector;
    }

    @Override
    public void visit(long id, boolean source) throws IOException {
        // Reads the flags left by the latest compare call.
        if (source && this.sourceMatched || !source && this.targetMatched) {
            this.collector.holder.add(this.collector.session.getHeapItem((int)id), (int)id);
        }

    }

    @Override
    public boolean compare(ReferenceDescriptor source, ReferenceDescriptor target) {
        this.sourceMatched = this.collector.candidates.contains(source);
        this.targetMatched = this.collector.candidates.contains(target);
        return this.sourceMatched || this.targetMatched;
    }
}
