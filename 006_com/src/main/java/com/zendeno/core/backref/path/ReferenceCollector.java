/*
 * A ReferenceConsumer that adds each object it receives to the given ObjectSet under the object's
 * own index. selectReferrers uses it to fill its result view.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;

class ReferenceCollector implements ReferenceConsumer {
    final ObjectSet output;
    final HeapAnalyzer owner;

    ReferenceCollector(final HeapAnalyzer owner2, final ObjectSet output2) {
        owner = owner2;
        output = output2;
    }

    @Override
    public void accept(ObjectRecord hor) {
        output.add(hor, hor.getIndex());
    }
}
