/*
 * Adds every reference index reported for a HashMap's table array to the owning TableScanVisitor's
 * entries set, returning true so the walk continues.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

class EntryCollector extends ObjectVisitor {
    final TableScanVisitor owner;

    EntryCollector(TableScanVisitor owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean visit(int srcIndex, int refIndex, boolean weak) throws IOException {
        owner.entries.add(srcIndex);
        return true;
    }

}
