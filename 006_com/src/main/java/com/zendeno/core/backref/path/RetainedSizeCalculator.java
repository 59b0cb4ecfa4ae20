/*
 * Sums retained sizes for a set of object ids, using each cursor entry's value as that object's
 * retained size. A member is counted only when no other member appears on its dominator chain,
 * because its size already lies inside that member's value. Each root's chain is walked upward,
 * and chain nodes are cached in ignore when they lead to a member or in computed when they do not.
 * The callback runs once per root.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.collections.api.sets.IntHashSet;

import java.io.IOException;

public class RetainedSizeCalculator {
    private final HeapAnalysis heap;
    private IntHashSet rootIds;

    public RetainedSizeCalculator(HeapAnalysis heap, IntHashSet rootIds) {
        this.heap = heap;
        this.rootIds = rootIds;
    }

    public long computeSize(WalkCallback callback) throws IOException {
        // A single root is simply its cursor value.
        if (rootIds.size() == 1) {
            return heap.getEntryAt(rootIds.iterator().next()).getValue();
        }
        long sum = 0;

        IntHashSet computed = new IntHashSet();
        IntHashSet ignore = new IntHashSet();
        int count = 0;
        int capacity = 10240;
        int[] path = new int[capacity];

        DominatorStore dominatorTree = heap.getDominatorTree();
        IntIterator iter = rootIds.iterator();

        // only count roots that are not dominated by another root
        while (iter.hasNext()) {
            callback.onStep();
            int id = iter.next();
            int next = dominatorTree.getDominator(id);
            boolean add = true;
            while (next > -1) {
                if (count == capacity) {
                    int newCapacity = capacity << 1;
                    int[] tmp = new int[newCapacity];
                    System.arraycopy(path, 0, tmp, 0, capacity);

                    path = tmp;
                    capacity = newCapacity;
                }

                path[count++] = next;

                // Example: roots A and B, where B is dominated by A. B's chain reaches A, so B is
                // skipped and its chain goes to ignore. A's chain ends at -1, so A's value is
                // added and its chain goes to computed.
                if (ignore.contains(next) || rootIds.contains(next)) {
                    add = false;
                    while (count > 0) {
                        ignore.add(path[--count]);
                    }
                    break;
                }
                if (computed.contains(next)) {
                    break;
                }
                next = dominatorTree.getDominator(next);
            }
            if (add) {
                sum += heap.getEntryAt(id).getValue();
                while (count > 0) {
                    computed.add(path[--count]);
                }
            }
        }
        return sum;
    }
}
