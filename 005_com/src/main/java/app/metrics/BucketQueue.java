/*
 * Keeps graph nodes in one stack per rank from 0 to maxRank and hands them out from the highest
 * non-empty rank first. top marks where that search starts: push raises it, while poll and isEmpty
 * lower it past empty buckets. Every loop stops early once LayoutSnapshot.aborted is set.
 */
package app.metrics;

import app.graph.Node2;
import app.graph.NodeStack;

class BucketQueue implements NodeQueue {
    private NodeStack[] buckets;
    private int maxRank;
    private int top;

    public BucketQueue(int maxRank) {
        this.maxRank = maxRank;
        this.top = -1;
        this.buckets = new NodeStack[maxRank + 1];

        for(int i = 0; i < maxRank + 1; ++i) {
            this.buckets[i] = new NodeStack();
            if (LayoutSnapshot.aborted) {
                break;
            }
        }

    }

    public Node2 poll() {
        while(this.top >= 0 && this.buckets[this.top].isEmpty()) {
            --this.top;
            if (LayoutSnapshot.aborted) {
                break;
            }
        }

        // Gives null when every bucket up to top is empty.
        return this.top >= 0 ? this.buckets[this.top].pop() : null;
    }

    /**
     * rank indexes buckets directly, so it must lie between 0 and maxRank; raising top lets the
     * next poll start at this bucket.
     */
    public void push(Node2 node, int rank) {
        this.buckets[rank].push(node);
        if (rank > this.top) {
            this.top = rank;
        }

    }

    public void enqueue(Node2 node, int rank) {
        this.buckets[rank].add(node);
    }

    public boolean isEmpty() {
        while(this.top >= 0 && this.buckets[this.top].isEmpty()) {
            --this.top;
            if (LayoutSnapshot.aborted) {
                return true;
            }
        }

        return this.top < 0;
    }

    public void clear() {
        int i = 0;

        while(i <= this.maxRank) {
            this.buckets[i].clear();
            ++i;
            if (LayoutSnapshot.aborted) {
                return;
            }
        }

        this.top = -1;
    }
}
