/*
 * compare stores the two descriptors and always returns true. Each later visit adds the heap item
 * at key, narrowed to int, under ifTrueRef when isMap is true and under ifFalseRef otherwise, so
 * compare must run before visit.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.backref.path.PairVisitor;
import com.zendeno.core.model.ReferenceDescriptor;

import java.io.IOException;

public class StaticValueVisitor implements PairVisitor {

    private ReferenceDescriptor ifTrueRef;
    private ReferenceDescriptor ifFalseRef;
    final ResultCollector owner;

    public StaticValueVisitor(ResultCollector owner) {
        this.owner = owner;
    }

    @Override
    public void visit(long key, boolean isMap) throws IOException {
        owner.addResult(isMap ? ifTrueRef : ifFalseRef, owner.session.getHeapItem((int) key));
    }

    @Override
    public boolean compare(ReferenceDescriptor ifTrueRef, ReferenceDescriptor ifFalseRef) {
        this.ifTrueRef = ifTrueRef;
        this.ifFalseRef = ifFalseRef;
        return true;
    }
}
