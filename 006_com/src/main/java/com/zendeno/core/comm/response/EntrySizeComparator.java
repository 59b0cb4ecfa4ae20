/*
 * Orders heap dump set entries by deep size, largest first. Long.compare with swapped arguments
 * gives the descending order, e.g. 300 before 200.
 */
package com.zendeno.core.comm.response;

import java.util.Comparator;

final class EntrySizeComparator implements Comparator {

    public int compareBySizeDesc(HeapDumpSetEntry e1, HeapDumpSetEntry e2)
    {
        return Long.compare(e2.getDeepSize(), e1.getDeepSize());
    }

    public int compare(Object o1, Object o2)
    {
        return compareBySizeDesc((HeapDumpSetEntry)o1, (HeapDumpSetEntry)o2);
    }

    EntrySizeComparator()
    {
    }
}
