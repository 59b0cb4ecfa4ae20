/*
 * Sums the sizes of the entries held in a NodeStack, skipping any entry whose dominator chain
 * passes through an entry whose references value equals the stack's node. Two bit sets record the
 * result of each chain walk. Chains found clear let later walks stop early, and chains found
 * blocked mark all their members as blocked. create picks a NodeStack backing by length, and
 * callers fill it with put before computeReachableSize reads every slot up to size().
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.dominator.DominatorFile;
import com.zendeno.core.array.memory.IntArray;
import com.zendeno.core.array.memory.IntQueue;
import com.zendeno.core.util.collections.IntBitSet;
import com.zendeno.core.util.collections.IntFilter;

import java.io.IOException;

public class ReachableSizeCalculator {

    private final HeapAnalysis graph;
    private final IntArray references;
    private final NodeStack stack;

    public ReachableSizeCalculator(HeapAnalysis graph, IntArray references, NodeStack stack) {
        this.graph = graph;
        this.references = references;
        this.stack = stack;
    }

    /**
     * The dominator tree must already be available from graph. chain is empty when each entry
     * starts; its visited dominators are drained into processed when the entry counts, or into
     * filteredOut when it does not. Only dominators are tested, not the entry itself, and a walk
     * ends at a negative dominator.
     */
    public long computeReachableSize(ProgressListener listener) throws IOException {
        long reachableSize = 0;
        IntFilter processed = new IntBitSet();
        IntFilter filteredOut = new IntBitSet();
        try (IntQueue chain = new IntQueue()) {
            DominatorFile dominatorTree = graph.getDominatorTree();
            int n = stack.size();
            int node = stack.getNode();
            for (int i = 0; i < n; i++) {
                listener.tick();
                int next = stack.get(i);
                int parent = dominatorTree.readDominator(next);
                boolean add = true;
                // walk up the dominator chain and remember the visited dominators
                while (parent > -1) {
                    chain.push(parent);
                    if (filteredOut.contains(parent) || references.getInt(parent) == node) {
                        add = false;
                        while (!chain.isEmpty()) {
                            filteredOut.add(chain.pop());
                        }
                        break;
                    }
                    // A processed ancestor's own chain is known to be clear, so the walk stops
                    // with the entry still counted.
                    if (processed.contains(parent)) {
                        break;
                    }
                    parent = dominatorTree.readDominator(parent);
                }
                if (add) {
                    reachableSize += graph.getObjectSize(next);
                    while (!chain.isEmpty()) {
                        processed.add(chain.pop());
                    }
                }
            }
        }
        return reachableSize;
    }

    /**
     * Example: length 1 gives SingleSlotStack, 5 gives ArrayNodeStack, and 20 or more gives
     * CompactNodeStack.
     */
    public static NodeStack create(int node, int length) {
        if (length == 1) {
            return new SingleSlotStack(node);
        }
        if (length < 20) {
            return new ArrayNodeStack(node, length);
        }
        return new CompactNodeStack(node, length);
    }

    private static class ArrayNodeStack extends NodeStack {

        private final int[] values;
        private int nextIndex;

        private ArrayNodeStack(int node, int length) {
            super(node);
            values = new int[length];
        }

        @Override
        public int get(int index) {
            return values[index];
        }

        @Override
        public void put(int value) {
            values[nextIndex++] = value;
        }

        /**
         * size is the capacity, not the number of values put so far; unfilled slots read as 0.
         */
        @Override
        public int size() {
            return values.length;
        }
    }

    private static class CompactNodeStack extends NodeStack {

        private final IntArray.CleanableIntArray array;
        private int count;

        private CompactNodeStack(int node, int length) {
            super(node);
            array = new IntArray.CleanableIntArray(length);
        }

        @Override
        public int get(int index) {
            return array.getInt(index);
        }

        @Override
        public void put(int value) {
            // Unlike the other stacks, this one counts its puts and throws once the capacity is
            // used.
            if (count >= array.getLength()) {
                throw new IndexOutOfBoundsException();
            }
            array.setInt(count++, value);
        }

        @Override
        public int size() {
            return (int) array.getLength();
        }
    }

    private static class SingleSlotStack extends NodeStack {

        /**
         * Holds -1 until put is called; get ignores its index, and each put overwrites the value.
         */
        int value = -1;

        private SingleSlotStack(int node) {
            super(node);
        }

        @Override
        public int get(int index) {
            return value;
        }

        @Override
        public void put(int nodeValue) {
            value = nodeValue;
        }

        @Override
        public int size() {
            return 1;
        }
    }

    public static abstract class NodeStack {

        int node;

        /**
         * The private constructor limits subclasses to the classes nested in
         * ReachableSizeCalculator.
         */
        private NodeStack(int node) {
            this.node = node;
        }

        public int getNode() {
            return node;
        }

        public abstract int size();

        public abstract int get(int index);

        public abstract void put(int value);
    }

    public interface ProgressListener {
        /**
         * Called once per stack entry, before that entry is examined.
         */
        void tick();
    }
}
