/*
 * A tree node for grouping heap references, holding a parent link, optional children and three int
 * collections: a temporary in-memory buffer, an outgoing set and an incoming set. Each set is made
 * in one of four ways: empty and file-backed (initIncoming/initOutgoing), copied from a list
 * (loadIncoming/loadOutgoing), shared with another node, or filled from the buffer by
 * flushToOutgoing/flushToIncoming, which then close and drop the buffer. All storage comes from
 * the store of the RootNode found by walking parent links, so a node must sit under a RootNode
 * before any init, load or flush call. The visited flag lets NodeBuffer accept each node only once
 * per pass.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.snapshot.heap.graph.RefCounted;
import com.zendeno.core.util.collections.FileBackedIntSequence;
import com.zendeno.core.util.collections.IntCollector;
import com.zendeno.core.util.sequence.IntSequence;

import java.util.List;

public class HeapNode extends NodeHeader implements RefCounted {

    /**
     * Cache size given to every file-backed sequence made by initIncoming and initOutgoing.
     */
    private static final int CACHE_SIZE = 50;

    private List<HeapNode> children;

    protected HeapNode parent;

    /**
     * Stays null until initBuffer or initBufferWith, and is null again after a flush or
     * clearBuffer; addToBuffer and isBuffered need it to be set.
     */
    private IntCollector buffer;
    private IntSequence outgoingSet;
    private IntSequence incomingSet;

    private boolean marked;

    // used during traversal
    private boolean visited;

    public HeapNode(HeapNode parentNode, ReferenceType type, long objectId, long address, int depth) {
        super(type, objectId, address, depth);
        this.parent = parentNode;
    }

    public HeapNode getParent() {
        return parent;
    }

    public List<HeapNode> getChildren() {
        return children;
    }

    /**
     * Each child is re-parented to this node, so getRoot from any child reaches the same root and
     * store; passing null just clears the list.
     */
    public void setChildren(List<HeapNode> children) {

        if (children != null) {
            for (HeapNode child : children) {
                child.parent = this;
            }
        }
        this.children = children;
    }

    /**
     * Follows parent links to the node with no parent. The cast expects that node to be a
     * RootNode, and it throws ClassCastException for any other top node.
     */
    public RootNode getRoot() {
        HeapNode ptr = this;
        while (ptr.parent != null) {
            ptr = ptr.parent;
        }
        return (RootNode) ptr;
    }

    public void addToBuffer(IntSequence list) {
        buffer.addAll(list);
    }

    public boolean isBuffered(int index) {
        return buffer.contains(index);
    }


    /**
     * Requires the incoming set to exist through initIncoming, loadIncoming, a share or a flush.
     */
    public void setRepresentative(int id) {
        incomingSet.add(id);
    }

    public void addObject(int id) {
        outgoingSet.add(id);
    }

    public void initIncoming() {
        incomingSet = new FileBackedIntSequence(new FileBackedIntSequence.Config(CACHE_SIZE, getRoot().getStore()));
    }

    public void initOutgoing() {
        outgoingSet = new FileBackedIntSequence(new FileBackedIntSequence.Config(CACHE_SIZE, getRoot().getStore()));
    }

    /**
     * Replaces any current incoming set with a new collection from the root's store that holds a
     * copy of the list's values.
     */
    public void loadIncoming(IntSequence list) {
        incomingSet = getRoot().getStore().newCollection();
        incomingSet.addAll(list);
    }

    public void loadOutgoing(IntSequence list) {
        outgoingSet = getRoot().getStore().newCollection();
        outgoingSet.addAll(list);
    }

    /**
     * Aliases the other node's set rather than copying it, so later adds through either node
     * appear in both.
     */
    public void shareIncoming(HeapNode node) {
        incomingSet = node.incomingSet;
    }

    public void shareOutgoing(HeapNode node) {
        outgoingSet = node.outgoingSet;
    }

    public void initBuffer() {
        buffer = new IntCollector();
    }

    public void initBufferWith(IntSequence list) {
        buffer = new IntCollector();
        buffer.addAll(list);
    }

    /**
     * Does nothing when there is no buffer. Otherwise it copies the buffer into a new store
     * collection and then closes it, so getBufferSize returns 0 afterwards.
     */
    public void flushToOutgoing() {
        if (buffer != null) {
            outgoingSet = getRoot().getStore().newCollection();

            outgoingSet.addAll(buffer);

            releaseBuffer();
        }
    }

    public void flushToIncoming() {
        if (buffer != null) {
            incomingSet = getRoot().getStore().newCollection();

            incomingSet.addAll(buffer);

            releaseBuffer();
        }
    }

    public IntSequence getOutgoingSet() {
        return outgoingSet;
    }

    public IntSequence getIncomingSet() {
        return incomingSet;
    }

    public void clearBuffer() {
        releaseBuffer();
    }

    /**
     * The two fields then point at one object, so getInRefCount and getOutRefCount report the same
     * number.
     */
    public void useOutgoingAsIncoming() {
        incomingSet = outgoingSet;
    }

    public boolean isWrapper() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Ordinary nodes return false. Only RootNode overrides this to return true.
     */
    public boolean isTerminal() {
        return false;
    }

    public int getBufferSize() {
        return buffer != null ? buffer.size() : 0;
    }

    /**
     * Returns true only on the first call since the last unmarkVisited, which is how
     * NodeBuffer.tryAdd rejects duplicates.
     */
    public boolean markVisited() {
        if (!visited) {
            visited = true;
            return true;
        }

        return false;
    }

    public void unmarkVisited() {
        visited = false;
    }

    private void releaseBuffer() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }

    @Override
    public boolean isClosed() {
        // Delegates to the root, so every node in one tree counts as closed once the root is
        // closed.
        return getRoot().isClosed();
    }

    @Override
    public long getInRefCount() {
        // A set that was never created counts as zero.
        return incomingSet == null ? 0 : incomingSet.count();
    }

    @Override
    public long getOutRefCount() {
        return outgoingSet == null ? 0 : outgoingSet.count();
    }

    @Override
    public String toString() {
        // Prints the in-count after "r" and the out-count after "h", for example "TYPE (42): r 3,
        // h 5".
        return getType() + " (" + getObjectId() + ")" +
                ": r " + getInRefCount() + ", h " + getOutRefCount();
    }
}
