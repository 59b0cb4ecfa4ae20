/*
 * Extends a contextual path entry with a link to the parent heap item. Only the copying
 * constructor and setParent fill that link; the other constructors leave it null.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapItemDump;

public class NodeWithParent extends ContextualPath {
    private HeapItemDump parent;

    public NodeWithParent() {
    }

    public NodeWithParent(HeapItemDump parent, ReferenceKind kind, int index) {
        super(parent, kind, index);
    }

    public NodeWithParent(ReferenceKind kind, Long id, int index, HeapItemDump context) {
        super(kind, id, index, context);
    }

    public NodeWithParent(ContextualPath child, HeapItemDump parent) {
        // Copies kind, id, index and context from the child path, then records the given parent.
        super(child.getKind(), child.getId(), child.getIndex(), child.getContext());
        this.parent = parent;
    }

    public void setParent(HeapItemDump parent) {
        this.parent = parent;
    }

    public HeapItemDump getParent() {
        return parent;
    }
}
