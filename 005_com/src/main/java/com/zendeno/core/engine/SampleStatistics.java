/*
 * Accumulates statistics over objects added from a heap analysis. These are counts and
 * shallow-size sums, root-only self figures, the set of distinct roots in threads, class sites,
 * and the range of positive allocation times. All data enters through add, either directly or
 * through addObject, which unpacks an ObjectInfo. getSingleHotspot, countHotspots and hasOwner
 * read the threads set. copyFrom takes the other instance's sets by reference rather than copying
 * them.
 */
package com.zendeno.core.engine;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;

import java.util.HashSet;
import java.util.Set;

public class SampleStatistics {
    protected Set<ClassInfo> threads = new HashSet<>();
    protected Set<ClassInfo> sites = new HashSet<>();
    protected int count;
    protected long totalTime;
    protected int selfCount;
    protected long selfTime;
    protected boolean classEntry;
    protected HeapAnalysis owner;
    protected int sampledCount = 0;
    protected int unknownCount = 0;
    protected int maxDepth = 0;
    /**
     * minDepth stays at Integer.MAX_VALUE and maxDepth at 0 until a positive allocation time is
     * added.
     */
    protected int minDepth = Integer.MAX_VALUE;
    protected int limit;

    public SampleStatistics(HeapAnalysis owner) {
        this(owner, Integer.MAX_VALUE);
    }

    protected SampleStatistics(HeapAnalysis owner, int limit) {
        this.owner = owner;
        // The public constructor passes Integer.MAX_VALUE. In add, the limit only matters by
        // whether it is positive.
        this.limit = limit;
    }

    /**
     * owner and limit are not copied. The two sets are shared, so later adds on either instance
     * appear in both.
     */
    protected void copyFrom(SampleStatistics other) {
        threads = other.threads;
        sites = other.sites;
        count = other.count;
        totalTime = other.totalTime;
        selfCount = other.selfCount;
        selfTime = other.selfTime;
        classEntry = other.classEntry;
        sampledCount = other.sampledCount;
        unknownCount = other.unknownCount;
        maxDepth = other.maxDepth;
        minDepth = other.minDepth;
    }

    public int getLimit() {
        return limit;
    }

    public Set<ClassInfo> getThreads() {
        return threads;
    }

    public Set<ClassInfo> getSites() {
        return sites;
    }

    public boolean isClassEntry() {
        return classEntry;
    }

    public final void addObject(ObjectInfo objectInfo) {
        add(objectInfo.getType(), objectInfo.getObject(), objectInfo.getAllocationTime(), objectInfo.getShallowSize(), objectInfo.isRoot());
    }

    public final void add(HeapObjectType type, ClassInfo root, int allocationTime, long shallowSize, boolean isRoot) {
        // A zero or negative allocation time counts as unknown and leaves the depth range alone.
        // Times 5, 0 and 9 give sampledCount 2, unknownCount 1, minDepth 5 and maxDepth 9.
        if (allocationTime > 0) {
            sampledCount++;
            maxDepth = Math.max(maxDepth, allocationTime);
            minDepth = Math.min(minDepth, allocationTime);
        } else {
            unknownCount++;
        }
        // For class objects, the passed root is kept as a site when limit is positive and is then
        // replaced by the owner's root class, so threads gets that root class instead.
        if (type == HeapObjectType.CLASS) {
            if (limit > 0) {
                sites.add(root);
            }
            classEntry = true;
            root = owner.getRootClass();
        }
        if (root != null) {
            threads.add(root);
        }
        // totalTime and selfTime sum shallow sizes.
        totalTime += shallowSize;
        count++;
        // Self figures grow only for root objects here, and addSelf can add more from outside.
        if (isRoot) {
            selfTime += shallowSize;
            selfCount++;
        }
    }

    public int getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getSelfCount() {
        return selfCount;
    }

    public long getSelfTime() {
        return selfTime;
    }

    public ClassInfo getSingleHotspot() {
        // Returns null when threads is empty or holds more than one entry.
        if (threads.size() == 1) {
            return threads.iterator().next();
        }
        return null;
    }

    public int countHotspots() {
        int hotspots = 0;
        for (ClassInfo single : threads) {
            if (single != null) {
                hotspots++;
            }
        }
        return hotspots;
    }

    public int getSampledCount() {
        return sampledCount;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMinDepth() {
        return minDepth;
    }

    boolean hasOwner() {
        ClassInfo single = getSingleHotspot();
        // True only for a single hotspot whose kind is non-null and expandable.
        return single != null && single.getKind() != null && single.getKind().isExpandable();
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void addSelf(int count, long time) {
        selfCount += count;
        selfTime += time;
    }
}
