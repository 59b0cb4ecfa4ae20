/*
 * Forwards an id to the consumer only when isMapValue equals matchValue. For example, with
 * matchValue false, an id flagged true is dropped.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.backref.path.ValueCallback;

import java.io.IOException;

class MatchingValueVisitor implements ValueCallback {

    final boolean matchValue;
    final ReferenceFinder owner;
    final ReferenceConsumer consumer;

    MatchingValueVisitor(ReferenceFinder owner, boolean matchValue, ReferenceConsumer consumer) {
        this.owner = owner;
        this.matchValue = matchValue;
        this.consumer = consumer;
    }

    @Override
    public void visit(long objectId, boolean isMapValue) throws IOException {
        if (((isMapValue && this.matchValue)) || ((!isMapValue && !matchValue))) {
            consumer.accept(objectId);
        }
    }

}
