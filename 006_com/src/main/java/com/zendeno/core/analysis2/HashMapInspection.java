/*
 * Measures bucket collisions in java.util.HashMap instances of an object set. For each map,
 * TableScanVisitor finds the array held by table or elementData, and EntryCollector gathers the
 * entries it references into an IdSet. NextChainVisitor then follows each entry's next field to
 * count chain lengths. A map's collision percentage is collisions over total entries, and maps
 * with at least minLength entries are added to a PercentGrouping report.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapInspection {
    HeapAnalysis heap;

    public HashMapInspection(HeapAnalysis heap) {
        this.heap = heap;
    }

    public ProfilingData analyzeHashMaps(ObjectSet set, int minLength) throws IOException {
        if (minLength == 0) {
            // Treat a minimum of 0 as 1
            minLength = 1;
        }
        PercentGrouping t = new PercentGrouping(-1L, heap, true);

        int sz = set.getSize();
        long count = 0;

        LongIterator header = set.getHeader();
        while (header.hasNext()) {
            // Progress is ++count * 100 / sz, using a long count so the product does not overflow.
            heap.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 100 / sz);
            int ref = (int) header.next();
            HeapObjectInfo info = heap.getHeapItem(ref);
            if (info.getClassInfo() != null && info.getClassInfo().getClassName().equals("java.util.HashMap")) {
                IdSet hashEntries = new IdSet();
                // Both names are looked up because either field may hold the bucket array; a name
                // that is absent yields -1.
                int tableFieldIdx = findFieldIndex(info.getClassInfo(), "table");
                int elementDataFieldIdx = findFieldIndex(info.getClassInfo(), "elementData");
                heap.addItemsFor(ref, new TableScanVisitor(this, tableFieldIdx, elementDataFieldIdx, hashEntries));
                // -1 means the map is left out: either no next field was found, or it has fewer
                // than minLength entries.
                int collisionPercent = computeCollisionPercent(hashEntries, minLength);
                if (collisionPercent > -1) {
                    t.addValue(ref, collisionPercent);
                }
            }
        }

        if (t.isEmpty()) {
            return new HeapDumpSetCollection("There are no HashMaps with at least " + minLength
                                    + (minLength == 1 ? " entry" : " entries") + " in this set.");
        }

        return t.toReport("enqueued", "Hash Maps");
    }

    /**
     * A chain of n entries adds n to the size and n-1 to the collisions. With chains of 3, 1 and 1
     * there are 5 entries and 2 collisions, so the result is 2*100/5 = 40.
     */
    private int computeCollisionPercent(IdSet hashEntries, int minLength) throws IOException {
        // Look at the "next" field of the first entry to find its field index
        int nextFieldIdx = findNextFieldIndex(hashEntries);
        if (nextFieldIdx == -1) {
            // Cannot find index of the "next" field
            return -1;
        }
        // Follow all chains and count elements
        int sz = 0;
        int collisions = 0;
        // This holder is shared with NextChainVisitor, which sets it to -1 in accept and to the
        // next entry's index in visit, so the inner loop stops at the end of the chain.
        int[] indexHolder = new int[1];
        for (IntIterator it = hashEntries.cursor(); it.hasNext();) {
            indexHolder[0] = it.next();
            int chainLength = 0;
            while (indexHolder[0] != -1) {
                heap.addItemsFor(indexHolder[0], new NextChainVisitor(this, indexHolder, nextFieldIdx));
                chainLength++;
            }
            sz += chainLength;
            collisions += chainLength - 1;
        }
        if (sz < minLength) {
            return -1;
        }

        // Integer division truncates: 1 collision in 3 entries gives 33.
        return sz == 0 ? -1 : collisions * 100 / sz;
    }

    /**
     * The position of the next field is taken from the class of the first collected entry and used
     * for every entry of this map.
     */
    private int findNextFieldIndex(IdSet hashEntries) throws IOException {
        if (hashEntries.size() > 0) {
            ObjectRecord entryObject = heap.getHeapItem(hashEntries.get(0));
            if (entryObject != null && entryObject.getClassInfo() != null) {
                return findFieldIndex(entryObject.getClassInfo(), "next");
            }
        }
        return -1;
    }

    /**
     * Searches on every call, with no cached index, and returns -1 when no instance field has that
     * name.
     */
    private int findFieldIndex(HeapClassData info, String name) {
        ArrayList<HeapFieldDescriptor> instanceFields = info.getAllInstanceFields();
        for (int i = 0; i < instanceFields.size(); i++) {
            HeapFieldDescriptor map = instanceFields.get(i);
            if (map.getName().equals(name)) { return i; }
        }
        return -1;
    }

}
