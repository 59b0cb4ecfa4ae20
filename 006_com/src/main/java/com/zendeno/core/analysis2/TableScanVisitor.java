/*
 * Watches a HashMap's references for the one held by the table or elementData field, then walks
 * that array with an EntryCollector, which adds each reported entry to the shared entries set.
 * visit returns false once that field has been handled and true for every other field. owner
 * supplies the heap used for the nested walk.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;

class TableScanVisitor extends ObjectVisitor {
    final int tableIndex;
    final int elementDataIndex;
    final IdSet entries;
    final HashMapInspection owner;

    TableScanVisitor(HashMapInspection owner, int tableIndex, int elementDataIndex, IdSet entries) {
        super();
        this.owner = owner;
        this.tableIndex = tableIndex;
        this.elementDataIndex = elementDataIndex;
        this.entries = entries;
    }

    @Override
    public boolean visit(int srcIndex, int refIndex, boolean weak) throws IOException {
        if (refIndex == tableIndex || refIndex == elementDataIndex) {
            owner.heap.addItemsFor(srcIndex, new EntryCollector(this));
            return false;
        }
        else {
            return true;
        }
    }

}
