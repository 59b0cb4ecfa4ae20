package com.zendeno.core.engine;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Statistics of a set of heap objects: counts and shallow sizes of all objects and of the
 * reachable ones, array and class object counts, the range of positive allocation times and the
 * distinct classes of the objects, in the order they were first seen.
 */
public abstract class AbstractObjectList {

    protected final AbstractHeapAnalysis analysis;
    protected int id;
    protected final Collection<ClassRecord> classes = new LinkedHashSet<>();
    protected int instanceCount;
    protected long instanceSize;
    protected int reachableCount;
    protected long reachableSize;
    protected int arrayCount;
    protected int classCount;
    /**
     * Zero or negative allocation times count as untimed and leave the range alone, so the minimum
     * stays Integer.MAX_VALUE until a timed object is added.
     */
    protected int minAllocationTime = Integer.MAX_VALUE;
    protected int maxAllocationTime;

    protected AbstractObjectList(AbstractHeapAnalysis analysis, int id) {
        this.analysis = analysis;
        this.id = id;
    }

    protected void updateStatistics(HeapItemType type, ClassRecord classRecord, int allocationTime, long size, boolean reachable) {
        instanceCount++;
        instanceSize += size;
        if (reachable) {
            reachableCount++;
            reachableSize += size;
        }
        if (type == HeapItemType.CLASS) {
            classCount++;
        } else if (HeapItemType.isArrayType(type)) {
            arrayCount++;
        }
        if (allocationTime > 0) {
            minAllocationTime = Math.min(minAllocationTime, allocationTime);
            maxAllocationTime = Math.max(maxAllocationTime, allocationTime);
        }
        if (classRecord != null) {
            classes.add(classRecord);
        }
    }

    protected void copyStatisticsFrom(AbstractObjectList other) {
        classes.addAll(other.classes);
        instanceCount = other.instanceCount;
        instanceSize = other.instanceSize;
        reachableCount = other.reachableCount;
        reachableSize = other.reachableSize;
        arrayCount = other.arrayCount;
        classCount = other.classCount;
        minAllocationTime = other.minAllocationTime;
        maxAllocationTime = other.maxAllocationTime;
    }

    public int getId() {
        return id;
    }

    public int getSetNumber() {
        return id;
    }

    public int getObjectCount() {
        return instanceCount;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public long getInstanceSize() {
        return instanceSize;
    }

    public int getClassCount() {
        return classCount;
    }

    public int getArrayCount() {
        return arrayCount;
    }

    public long getTotalSize() {
        return instanceSize;
    }

    /**
     * The single class of all objects, or null when there are none or several.
     */
    public ClassRecord getSingleClass() {
        return classes.size() == 1 ? classes.iterator().next() : null;
    }

    public ClassRecord getSingleClassDesc() {
        return getSingleClass();
    }

    /**
     * True when every object is a primitive array: such objects reference nothing, so their deep
     * and retained sizes are their shallow sizes.
     */
    public boolean isLeafOnly() {
        if (classes.isEmpty()) {
            return false;
        }
        for (ClassRecord classRecord : classes) {
            if (classRecord == null || !classRecord.getInstanceType().isPrimitiveArray()) {
                return false;
            }
        }
        return true;
    }
}
