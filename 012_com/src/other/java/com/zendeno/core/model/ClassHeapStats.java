/*
 * Extends HeapItem with an instance count and a total size. merge combines two sets by HeapItem
 * equality (kind and class id), summing counts and sizes where both sets hold the same item. plus
 * returns a summed clone, while accumulate sums in place. readFrom reads two longs after the
 * inherited read, but writeTo only delegates to the inherited writeTo.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ClassHeapStats extends HeapItem implements Cloneable, HeapValue {
    private long instanceCount;
    private long size;

    /**
     * Returns null if either set is null. Items found only in map1 are kept as they are, and items
     * only in map2 are added. For items in both, map2's entry plus map1's is stored, so counts of
     * 3 and 5 give 8.
     */
    public static Set<ClassHeapStats> merge(final Set<ClassHeapStats> map1, final Set<ClassHeapStats> map2) {
        if (map1 != null && map2 != null) {
            // repeat merge until there are no modification exceptions
            while (true) {
                try {
                    final HashMap<ClassHeapStats, ClassHeapStats> mergedMap = new HashMap<ClassHeapStats, ClassHeapStats>(map1.size() + 1);
                    for (final ClassHeapStats chs : map1) {
                        mergedMap.put(chs, chs);
                    }
                    for (ClassHeapStats chs : map2) {
                        final ClassHeapStats existingHeapClass = mergedMap.get(chs);
                        if (existingHeapClass != null) {
                            // update
                            chs = chs.plus(existingHeapClass);
                        }
                        // On an existing key, HashMap keeps the original key but replaces the
                        // value, and values() returns the summed object.
                        mergedMap.put(chs, chs);
                    }
                    return new HashSet<ClassHeapStats>(mergedMap.values());
                } catch (ConcurrentModificationException ex) {
                    // retry
                }
            }
        }
        return null;
    }

    public ClassHeapStats() {
    }

    public ClassHeapStats(HeapItemType heapObjectType, Long classId) {
        super(heapObjectType, classId);
    }

    public long getInstanceCount() {
        return instanceCount;
    }

    public long getSize() {
        return size;
    }

    /**
     * Object.clone copies every field, including kind, class id and label. Since this class is
     * Cloneable, the catch branch, which prints the trace and returns null, is not reached.
     */
    public ClassHeapStats plus(ClassHeapStats other) {
        ClassHeapStats result = null;
        try {
            result = (ClassHeapStats) clone();
            result.instanceCount += other.instanceCount;
            result.size += other.size;
        } catch (CloneNotSupportedException ignored) {
            ignored.printStackTrace();
        }
        return result;
    }

    /**
     * Adds into this object, unlike plus, which leaves this object unchanged.
     */
    public void accumulate(ClassHeapStats other) {
        instanceCount += other.instanceCount;
        size += other.size;
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);
    }

    public void readFrom(DataReader r) throws IOException {
        super.readFrom(r);
        instanceCount = r.readLong();
        size = r.readLong();
    }
}
