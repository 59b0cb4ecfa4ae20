/*
 * Accumulates summary figures over heap entries: how many were added, their total and retained
 * size, the range of positive depth values, and the set of distinct objects they refer to. Entries
 * arrive through addNode or addObject and are read back through the getters. An entry of class
 * kind is stored in the objects set as the heap's class marker, and the actual class object goes
 * into classObjects only while limit is positive. copyFrom lets a subclass take over another
 * instance's figures and shares its two sets by reference, while keeping its own heap and limit.
 */
package com.zendeno.core.storage;

import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ObjectKind;

import java.util.HashSet;
import java.util.Set;

public class AggregateStats {
    protected Set<MethodInfo> objects = new HashSet<MethodInfo>();
    protected Set<MethodInfo> classObjects = new HashSet<MethodInfo>();
    protected int count;
    protected long totalSize;
    protected int retainedCount;
    protected long retainedSize;
    protected boolean hasClassEntries;
    protected HeapSnapshot heap;
    protected int depthSamples = 0;
    protected int zeroDepthCount = 0;
    protected int maxDepth = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first positive depth replaces it; if no positive depth is
     * ever added, getMinDepth returns Integer.MAX_VALUE.
     */
    protected int minDepth = Integer.MAX_VALUE;
    protected int limit;

    public AggregateStats(HeapSnapshot heap) {
        // With Integer.MAX_VALUE as the limit, addObject always records class objects in
        // classObjects.
        this(heap, Integer.MAX_VALUE);
    }

    protected AggregateStats(HeapSnapshot heap, int limit) {
        this.heap = heap;
        this.limit = limit;
    }

    /**
     * Assigns the set references rather than filling new sets, so later adds through either
     * instance appear in both; limit and heap are not copied.
     */
    protected void copyFrom(AggregateStats stats) {
        objects = stats.objects;
        classObjects = stats.classObjects;
        count = stats.count;
        totalSize = stats.totalSize;
        retainedCount = stats.retainedCount;
        retainedSize = stats.retainedSize;
        hasClassEntries = stats.hasClassEntries;
        depthSamples = stats.depthSamples;
        zeroDepthCount = stats.zeroDepthCount;
        maxDepth = stats.maxDepth;
        minDepth = stats.minDepth;
    }

    public int getLimit() {
        return limit;
    }

    public Set<MethodInfo> getObjects() {
        return objects;
    }

    public Set<MethodInfo> getClassObjects() {
        return classObjects;
    }

    public boolean hasClassEntries() {
        return hasClassEntries;
    }

    public final void addNode(ObjectEntry node) {
        // The entry's allocation time is passed in the depth slot, so the depth figures collected
        // by addObject describe that value.
        addObject(node.getKind(), node.getObject(), node.getAllocationTime(), node.getSize(), node.isRetained());
    }

    public final void addObject(ObjectKind kind, MethodInfo object, int depth, long size, boolean haveRetained) {
        // Only positive values update the sample count and the min/max; zero or negative ones are
        // only counted. For example, depths 3, 0 and 5 give depthSamples 2, zeroDepthCount 1,
        // minDepth 3 and maxDepth 5.
        if (depth > 0) {
            depthSamples++;
            maxDepth = Math.max(maxDepth, depth);
            minDepth = Math.min(minDepth, depth);
        } else {
            zeroDepthCount++;
        }
        if (kind == ObjectKind.CLASS) {
            if (limit > 0)
                classObjects.add(object);
            hasClassEntries = true;
            // Every class entry is represented by the same marker object in objects, so several
            // classes still count as one object there.
            object = heap.getClassMarker();
        }
        // A null object is skipped here, but size and count are still added.
        if (object != null)
            objects.add(object);
        totalSize += size;
        count++;
        // Retained entries add their shallow size to retainedSize, so retainedSize can never
        // exceed totalSize through this method.
        if (haveRetained) {
            retainedSize += size;
            retainedCount++;
        }
    }

    public int getCount() {
        return count;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getRetainedCount() {
        return retainedCount;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    /**
     * Returns null when the set is empty, when it holds more than one object, and when its only
     * element is null.
     */
    public MethodInfo getSingleObject() {
        if (objects.size() == 1)
            return objects.iterator().next();
        return null;
    }

    public int countNonNull() {
        int result = 0;
        for (MethodInfo object : objects) {
            if (object != null)
                result++;
        }
        return result;
    }

    public int getDepthSamples() {
        return depthSamples;
    }

    public int getZeroDepthCount() {
        return zeroDepthCount;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMinDepth() {
        return minDepth;
    }

    boolean isSingleDominator() {
        MethodInfo singleObject = getSingleObject();
        // True only for exactly one non-null object whose kind exists and reports itself as
        // synthetic.
        return singleObject != null && singleObject.getKind() != null && singleObject.getKind().isSynthetic();
    }

    public boolean isEmpty() {
        // Emptiness is judged by count, so an entry whose object was null still makes the stats
        // non-empty.
        return count == 0;
    }

    /**
     * Raises only the retained totals; count and totalSize are left unchanged.
     */
    public void addRetained(int retainedCount, long retainedSize) {
        this.retainedCount += retainedCount;
        this.retainedSize += retainedSize;
    }
}
