/*
 * Orders result entries by identifier length times total object count, largest first. A
 * 10-character text in 4 objects (40) sorts ahead of a 30-character text in 1 object (30). The
 * owner field is stored but not read here.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.comm.response.HeapDumpSetEntry;

import java.util.Comparator;

class WastedSizeComparator implements Comparator {
    final DuplicateStringsInspection owner;

    WastedSizeComparator(DuplicateStringsInspection owner) {
        this.owner = owner;
    }

    public int compareWastedSize(HeapDumpSetEntry row1, HeapDumpSetEntry row2) {
        return row2.getIdentifier().length() * row2.getData().getTotalObjectCount() - row1.getIdentifier().length() * row1.getData().getTotalObjectCount();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareWastedSize((HeapDumpSetEntry) o1, (HeapDumpSetEntry) o2);
    }
}
