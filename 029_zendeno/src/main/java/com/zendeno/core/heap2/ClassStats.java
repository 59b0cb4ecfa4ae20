/*
 * Holds one class's heap totals (instance count, shallow size and retained size) for the
 * ClassRecord it wraps, and combines them across snapshots. read builds entries from a DataReader,
 * merge sums two collections class by class, and scale, add and sumWith adjust the counts.
 * Equality and hashing come from HeapItem2 and follow the wrapped record, so two entries for the
 * same class collide in maps whatever their counts.
 */
package com.zendeno.core.heap2;

import com.zendeno.api.platform.structures.HeapValue;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ClassLookup;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ClassStats extends HeapItem2 implements HeapValue, CountedValue, Cloneable {

    protected static final String DEFAULT_PACKAGE_NAME = "[default package]";
    protected static final String PRIMITIVE_ARRAYS_NAME = "[primitive arrays]";

    private long instanceCount;
    private long shallowSize;
    private long retainedSize;

    public static ClassStats read(DataReader dataReader, int firmware, ClassLookup classDirectory) throws IOException {
        // All three fields are read before the null check, so the reader moves past the whole
        // record even for an unknown class; the caller gets null and the next record still starts
        // at the right offset.
        ClassRecord classRecord = classDirectory.getClassDesc(dataReader.readPointer());
        long instanceCount = dataReader.readLong();
        long shallowSize = dataReader.readLong();
        if (classRecord == null)
            return null;

        ClassStats classStats = new ClassStats(classRecord);
        classStats.setInstanceCount(instanceCount);
        classStats.setShallowSize(shallowSize);
        return classStats;
    }

    /**
     * Returns null if either input is null. Each heap2 entry whose class is already in heap1 is
     * replaced by a summed copy, so neither input is modified. Example: A with 3 instances and 48
     * bytes in heap1 and A with 2 and 32 in heap2 give A with 5 and 80; classes found in only one
     * input pass through unchanged.
     */
    public static Collection<ClassStats> merge(Collection<ClassStats> heap1, Collection<ClassStats> heap2) {
        if (heap1 == null || heap2 == null)
            return null;
        boolean allItemsProcessed = false;
        HashMap<ClassStats, ClassStats> map = new HashMap<ClassStats, ClassStats>(heap1.size() + 1);
        Collection<ClassStats> mergedItems = null;
        // A ConcurrentModificationException from either collection restarts both passes, and only
        // a completed pass ends the loop.
        while (!allItemsProcessed) {
            try {
                for (ClassStats e : heap1) {
                    map.put(e, e);
                }
                for (ClassStats e : heap2) {
                    ClassStats listItem = map.get(e);
                    if (listItem != null) {
                        e = e.sumWith(listItem);
                    }
                    map.put(e, e);
                }
                allItemsProcessed = true;
            } catch (ConcurrentModificationException e) {
                /* a collection changed while iterating, retry */
            }
            mergedItems = new HashSet<ClassStats>(map.values());
        }
        return mergedItems;
    }

    public ClassStats(ClassRecord heap) {
        super(heap);
    }

    public long getInstanceCount() {
        return instanceCount;
    }

    public long getShallowSize() {
        return shallowSize;
    }

    public static boolean isPrimitiveArrays(String name) {
        return PRIMITIVE_ARRAYS_NAME.equals(name);
    }

    public static boolean isDefaultPackage(String name) {
        return DEFAULT_PACKAGE_NAME.equals(name);
    }

    public void setInstanceCount(long instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setShallowSize(long sizeBytes) {
        shallowSize = sizeBytes;
    }

    public void addInstance(long shallowSizeBytes) {
        instanceCount++;
        shallowSize += shallowSizeBytes;
    }

    public void addCounts(long shallowSizeBytes, long instanceCount) {
        this.instanceCount += instanceCount;
        shallowSize += shallowSizeBytes;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void setRetainedSize(long mrsBytes) {
        retainedSize = mrsBytes;
    }

    /**
     * Scales the instance count, shallow size and retained size by a double factor.
     *
     * @param factor the scaling factor
     */
    public void scale(double factor) {
        // The casts truncate toward zero, so 7 instances scaled by 0.5 become 3.
        instanceCount = (long) (instanceCount * factor);
        shallowSize = (long) (shallowSize * factor);
        retainedSize = (long) (retainedSize * factor);
    }

    /**
     * Works on a copy, so the receiver is unchanged. Only count and shallow size are added, and
     * the copy keeps the receiver's retained size.
     */
    public ClassStats sumWith(ClassStats obj) {
        ClassStats copy = copy();
        copy.instanceCount += obj.instanceCount;
        copy.shallowSize += obj.shallowSize;
        return copy;
    }

    public void add(ClassStats obj) {
        instanceCount += obj.instanceCount;
        shallowSize += obj.shallowSize;
    }

    /**
     * clone cannot fail here because the class implements Cloneable. The copy is shallow: it
     * shares the wrapped record and, for a HeapGroup, the children list.
     */
    public final ClassStats copy() {
        try {
            return (ClassStats) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void describeInto(Map<String, String> values) {
        values.put("name", getName(null));
        values.put("count", String.valueOf(instanceCount));
        values.put("sizeBytes", String.valueOf(shallowSize));
    }

    public void setShallowSizeFromCount(int instanceSize) {
        // Uses long arithmetic because instanceCount is long; for example, 10 instances of 24
        // bytes give 240.
        shallowSize = instanceCount * instanceSize;
    }

    public boolean isArray() {
        return getKind() != null && getKind().isPrimitiveArray();
    }

    /**
     * Looks the class up by this item's object id rather than using the wrapped record, and
     * returns NONE when the lookup does not know it.
     */
    public FrameType getClassification(ClassLookup classDirectory) {
        ClassRecord classRecord = classDirectory.getClassDesc(getObjectId());
        if (classRecord != null) {
            return classRecord.getCumulationMode();
        } else {
            return FrameType.NONE;
        }
    }

    protected String getPackageName(ClassLookup classDirectory) {
        // All primitive arrays share one synthetic package, and an empty package name maps to the
        // default-package label.
        if (heap.isEmptyArray()) {
            return PRIMITIVE_ARRAYS_NAME;
        }
        String packageName = heap.getPackageName();
        return packageName.isEmpty() ? DEFAULT_PACKAGE_NAME : packageName;
    }

    public LongSet getObjectIds() {
        return LongSet.of(heap.getClassId());
    }

    public Collection<HeapItemType> getKinds() {
        return Collections.singleton(getKind());
    }

    private static boolean isDigit(int ch) {
        return 0x30 <= ch && ch <= 0x39;
    }

    public String toString() {
        return heap.getJavaName() + " (" + instanceCount + " instances, shallow size " + shallowSize + " bytes)";
    }

    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
