/*
 * Adds every object it visits, together with its heap item, to the referrers collector's result
 * set, and always continues the walk.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class ReferrerCallback extends ObjectVisitor {
    final ReferrersCollector collector;

    ReferrerCallback(ReferrersCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flag) throws IOException {
        this.collector.holder.add(this.collector.session.getHeapItem(objectId), objectId);
        return true;
    }
}
