/*
 * Holds the inputs of a reference query: a target heap item plus an optional root filter, weak
 * root field descriptor or flag. Each constructor sets only its own extra field, so the others
 * stay null or false.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;

public class ReferenceQuery {
    private HeapItemDump target;
    private HeapFieldDescriptor weakRoot;
    private ReferenceEntry rootFilter;
    private boolean flagged;

    public ReferenceQuery(HeapItemDump target) {
        this(target, (ReferenceEntry) null);
    }

    public ReferenceQuery(HeapItemDump target, ReferenceEntry rootFilter) {
        this.target = target;
        this.rootFilter = rootFilter;
    }

    public ReferenceQuery(HeapItemDump target, HeapFieldDescriptor weakRoot) {
        this.target = target;
        this.weakRoot = weakRoot;
    }

    /**
     * This chains to the one-argument constructor, so rootFilter and weakRoot stay null.
     */
    public ReferenceQuery(HeapItemDump target, boolean flagged) {
        this(target);
        this.flagged = flagged;
    }

    public HeapItemDump getTarget() {
        return target;
    }

    public boolean isFlagged() {
        return flagged;
    }
    
    public ReferenceEntry getRootFilter() {
        return rootFilter;
    }

    public HeapFieldDescriptor getWeakRoot() {
        return weakRoot;
    }

    public boolean isEmpty() {
        // weakRoot and flagged are not checked, so a query with a null target and only a weak root
        // still counts as empty.
        return target == null  && rootFilter == null;
    }

}
