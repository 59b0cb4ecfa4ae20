/*
 * Visitor that appends every visited reference index, boxed as a Long, to the owning LazyValueList
 * in visit order. It ignores the element index and never stops the walk.
 */
package com.zendeno.core.values;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class AppendCollector extends ObjectVisitor {

    final LazyValueList owner;

    AppendCollector(LazyValueList owner) {
        this.owner = owner;
    }

    @Override
    public boolean visit(int referenceIndex, int indexOfElement, boolean continuation) throws IOException {
        owner.references.add(Long.valueOf(referenceIndex));
        return true;
    }
}
