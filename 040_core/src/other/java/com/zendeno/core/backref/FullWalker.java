/*
 * Walker used by ObjectGraphCollector that keeps every reference it meets and, for arrays, hands
 * each element to the callback, so array contents are grouped like other references.
 */
package com.zendeno.core.backref;

import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.ProfilingEvent;
import com.zendeno.core.heap.ReferenceNode;

import java.io.IOException;
import java.util.Map;

/**
* Map walker that accepts every referrer and expands the contents of arrays.
*/
class FullWalker extends ObjectGraphCollector.MapWalker {

    private final ObjectGraphCollector collector;

    /**
     * MapWalker is an inner class, so the collector is passed as its enclosing instance and also
     * kept for store access.
     */
    FullWalker(ObjectGraphCollector collector, Map<ProfilingEvent, ReferenceNode> nodes, boolean includeAll) {
        collector.super(nodes, includeAll);
        this.collector = collector;
    }

    @Override
    public boolean matchesRoot(int objectId) {
        return true;
    }

    /**
     * Reads the array's outgoing references and passes each target's entry to the callback; the
     * matchesRoot test always passes here.
     */
    @Override
    protected void visitChildren(HeapObject rootObject, final ObjectGraphCollector.NodeCallback callback) throws IOException {
        assert rootObject.getType() == FieldType.ARRAY;
        ObjectGraphCollector.getStore(collector).readOutgoing((int)rootObject.getId(), new ReferenceVisitor() {
            @Override
            public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) throws IOException {
                if (matchesRoot(targetId)) {
                    callback.accept(ObjectGraphCollector.getStore(collector).getEntry(targetId));
                }
                return true;
            }
        });
    }

}
