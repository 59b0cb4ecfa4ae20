/*
 * The top of a HeapNode tree, which owns the IntBlockFile store that every node's sets are taken
 * from. It also records the owning HeapObjectSet, the ReferenceKind the tree stands for, and flags
 * for which reference directions are kept. Any node's isClosed reads this root's closed flag, and
 * close sets that flag and closes the store.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.util.collections.file.IntBlockFile;

import java.io.IOException;

public class RootNode extends HeapNode implements AutoCloseable {

    /**
     * Kind of represented reference
     */
    public enum ReferenceKind {
        /**
         * Incoming references from other objects
         */
        INCOMING,
        /**
         * Outgoing reference towards other objects
         */
        OUTGOING,
        /**
         * Dominator references
         */
        DOMINATOR,
        /**
         * Dominator references starting from a root
         */
        DOMINATOR_FROM_ROOT
    }

    private final IntBlockFile store;

    /**
     * Only stored here and read back through isWithIncoming and isWithOutgoing.
     */
    private final boolean withIncoming;
    private final boolean withOutgoing;

    private final HeapObjectSet owner;
    private final ReferenceKind kind;

    /**
     * Volatile, so a close on one thread is seen by isClosed calls on other threads.
     */
    private volatile boolean closed;

    public RootNode(IntBlockFile store, HeapObjectSet owner, ReferenceKind kind, boolean withIncoming, boolean withOutgoing) {
        // A null parent is what stops HeapNode.getRoot at this node; the type is null and the
        // numbers are zero.
        super(null, null, 0, 0, 0);
        this.store = store;
        this.owner = owner;
        this.kind = kind;

        this.withIncoming = withIncoming;
        this.withOutgoing = withOutgoing;
    }

    public IntBlockFile getStore() {
        return store;
    }

    public boolean isWithIncoming() {
        return withIncoming;
    }

    public boolean isWithOutgoing() {
        return withOutgoing;
    }

    public ReferenceKind getKind() {
        return kind;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public HeapObjectSet getOwner() {
        return owner;
    }

    @Override
    public void close() throws IOException {
        // After the first call, later calls return without touching the store again.
        if (!closed) {
            closed = true;

            store.close();
        }
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
