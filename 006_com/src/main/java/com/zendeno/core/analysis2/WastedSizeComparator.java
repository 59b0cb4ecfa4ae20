package com.zendeno.core.analysis2;

import com.zendeno.core.comm.response.ReportRow;

import java.util.Comparator;

class WastedSizeComparator implements Comparator {
    final DuplicateStringsInspection owner;

    WastedSizeComparator(DuplicateStringsInspection owner) {
        this.owner = owner;
    }

    public int compareWastedSize(ReportRow row1, ReportRow row2) {
        // Sorts rows by size times count, largest first. The subtraction can overflow for very
        // large products.
        return row2.getInfo().getSize() * (int) row2.getCount() - row1.getInfo().getSize() * (int) row1.getCount();
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareWastedSize((ReportRow) o1, (ReportRow) o2);
    }
}
