/*
 * Tree node that accumulates per-call statistics (a count, a sample count, a cost and a call
 * count) on top of the totals kept by its payload base class. Children it creates are CallNodes
 * too, and getParent returns its parent cast to CallNode, so a tree grown from a CallNode root
 * stays all CallNode. addTotals merges another node's numbers by summing samples, calls and cost,
 * but picks count instead of adding it; addNode goes through addTotals and then adds counts on
 * top.
 */
package com.zendeno.core.calltree;

public class CallNode extends PayloadCallNode {
    private int count = 0;
    private int samples = 0;
    private long cost;
    private int calls;

    public CallNode(long methodId, short lineNumber) {
        super(methodId, lineNumber);
    }

    /**
     * The cast throws ClassCastException if the parent is some other kind of node.
     */
    public CallNode getCallParent() {
        return (CallNode)super.getParent();
    }

    @Override
    public CallTreeNode createChild(long methodId, short lineNumber) {
        return new CallNode(methodId, lineNumber);
    }

    public void copyCounts(CallNode node) {
        count = node.count;
        samples = node.samples;
    }

    /**
     * addTotals runs first and has already set count, so the two steps combine: with this count 0
     * and the other's 4, addTotals sets 4 and the addition then makes 8.
     */
    public void addNode(CallTreeNode node) {
        addTotals(node);
        if (node instanceof CallNode) {
            CallNode callNode = (CallNode)node;
            count += callNode.getCount();
        } else count++;
    }

    @Override
    public void copyTotals(CallTreeNode node) {
        // When the source is not a CallNode, only the base totals are copied and the four counters
        // keep their values.
        super.copyTotals(node);
        if (node instanceof CallNode) {
            CallNode callNode = (CallNode)node;
            count = callNode.getCount();
            samples = callNode.getSamples();
            cost = callNode.getCost();
            calls = callNode.getCalls();
        }
    }
 
    public void incrementSamples() {
        samples++;
    }

    public void addCalls(int calls) {
        this.calls += calls;
    }

    public void addCost(long cost) {
        this.cost += cost;
    }

    @Override
    public void reset() {
        // Only cost and calls are cleared here; count and samples survive a reset.
        super.reset();
        cost = 0;
        calls = 0;
    }

    @Override
    public void addTotals(CallTreeNode node) {
        super.addTotals(node);
        if (node instanceof CallNode) {
            CallNode callNode = (CallNode)node;
            int newCount = 0;
            // The other node's count wins when above 1, else this count when above 1, else 1: with
            // this 5 and other 3 the result is 3, and with 0 and 1 it is 1.
            if (this.count > 1) newCount = this.count;
            if (callNode.getCount() > 1) newCount = callNode.getCount();
            if (newCount == 0) newCount = 1;
            count = newCount;

            samples += callNode.getSamples();
            calls += callNode.getCalls();
            cost += callNode.getCost();
        }
    }

    public int getCount() {
        return count;
    }

    public int getSamples() {
        return samples;
    }

    public long getCost() {
        return cost;
    }

    public int getCalls() {
        return calls;
    }

    @Override
    public CallTreeNode getParent() {
        return getCallParent();
    }
}
