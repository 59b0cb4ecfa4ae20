/*
 * Orders method records by method name, then signature, then declaring class id. load keys a
 * TreeMap with it, so equal methods collapse into one record.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.model.MethodInfo2;

import java.util.Comparator;

class RecordComparator implements Comparator {

    final HprofSnapshot snapshot;

    RecordComparator(HprofSnapshot analysis) {
        this.snapshot = analysis;
    }

    public int compareRecords(MethodInfo2 mp1, MethodInfo2 mp2) {
        int res = mp1.getMethodName().compareTo(mp2.getMethodName());
        if (res != 0) {
            return res;
        }
        res = mp1.getMethodSignature().compareTo(mp2.getMethodSignature());
        if (res != 0) {
            return res;
        }
        // Example: equal names and signatures with class ids 7 and 3 give lr = 4 and a result of
        // 1. All three fields must be non-null.
        long lr = mp1.getDeclaringType().getClassId() - mp2.getDeclaringType().getClassId();
        return lr < 0 ? -1 : (lr > 0 ? 1 : 0);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRecords((MethodInfo2)o1, (MethodInfo2)o2);
    }

}
