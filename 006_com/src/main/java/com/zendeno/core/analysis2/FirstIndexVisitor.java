/*
 * Stores the reported index in the owning DuplicateStringsInspection's found slot and returns
 * false after it, so findValueArray receives the first reference of a String.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class FirstIndexVisitor extends ObjectVisitor {
    final DuplicateStringsInspection owner;

    FirstIndexVisitor(DuplicateStringsInspection owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean visit(int srcIndex, int refIndex, boolean weak) throws IOException {
        owner.found[0] = srcIndex;
        return false;
    }
}
