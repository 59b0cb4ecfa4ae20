/*
 * Holds per-class heap totals, an instance count and a byte size, on top of the kind and id
 * inherited from HeapObjectRef. Equality and hashing therefore come from that kind and id. Totals
 * grow in place through add and addInstance, or into a new object through plus. mergeSets uses
 * plus to combine two snapshot sets, so a class present in both appears once with summed figures.
 * readFrom reads the reference fields first and then the two totals.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClassHeapStats extends HeapObjectRef implements Cloneable, HeapValue {
    private long instanceCount, size;


    /**
     * Returns null if either set is null. Entries of a are keyed by themselves. For each entry of
     * b, a match already in the map is replaced by a summed copy, so counts 3 and 5 give 8 and
     * neither input object changes. If iteration throws ConcurrentModificationException, the whole
     * merge restarts from an empty map, so it loops until one pass completes without one.
     */
    public static Set<ClassHeapStats> mergeSets(final Set<ClassHeapStats> a, final Set<ClassHeapStats> b) {
        if (a == null || b == null) {
            return null;
        }

        boolean success = false;
        Set<ClassHeapStats> result = null;
        while (!success) {
            try {
                Map<ClassHeapStats, ClassHeapStats> map = new HashMap<ClassHeapStats, ClassHeapStats>(a.size() + 1);
                for (ClassHeapStats stats : a) {
                    map.put(stats, stats);
                }
                for (ClassHeapStats statsKey : b) {
                    ClassHeapStats stats = statsKey;
                    ClassHeapStats existingStats = map.get(stats);
                    if (existingStats != null) {
                        stats = stats.plus(existingStats);
                    }
                    map.put(stats, stats);
                }
                result = new HashSet<ClassHeapStats>(map.values());
                success = true;
            } catch (ConcurrentModificationException e) {
                // a set was modified while iterating, merge again
            }
        }
        return result;
    }


    public ClassHeapStats() {
    }

    public ClassHeapStats(TypeTag typeTag, Long id) {
        super(typeTag, id);
    }

    public ClassHeapStats(TypeTag typeTag, Long id, long instanceCount, long size) {
        super(typeTag, id);
        this.instanceCount = instanceCount;
        this.size = size;
    }

    public long getInstanceCount() {
        return instanceCount;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns the same stored total as getSize.
     */
    public long getShallowSize() {
        return size;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setSize(long size) {
        this.size = size;
    }


    /**
     * Counts one more instance and adds its byte size to the running total.
     */
    public void addInstance(int size) {
        this.instanceCount++;
        this.size += size;
    }

    public ClassHeapStats plus(ClassHeapStats other) {
        // Works on a shallow clone so this object keeps its totals; the clone shares kind, id and
        // name.
        ClassHeapStats total = copy();
        total.instanceCount += other.instanceCount;
        total.size += other.size;
        return total;
    }

    public void add(ClassHeapStats other) {
        this.instanceCount += other.instanceCount;
        this.size += other.size;
    }

    public void writeTo(DataWriter dos) throws IOException {
        super.writeTo(dos);
    }

    public void readFrom(DataReader dis) throws IOException {
        super.readFrom(dis);
        instanceCount = dis.readLong();
        size = dis.readLong();
    }

    /**
     * Returns a shallow field copy made by Object.clone; the catch prints the trace and returns
     * null.
     */
    public final ClassHeapStats copy() {
        try {
            return (ClassHeapStats) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates to copy instead of calling super.clone here, so both entry points give the same
     * shallow copy.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
