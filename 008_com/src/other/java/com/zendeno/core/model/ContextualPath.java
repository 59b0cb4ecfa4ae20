/*
 * Extends a reference path with the heap item it was found in, so paths with the same kind, id and
 * index still differ when their context items differ. Equality, hashing and the text form each add
 * the context on top of the inherited ones.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.HeapItemDump;

import com.zendeno.core.comm.ResponseVisitor;

public class ContextualPath extends ReferencePath implements ResponseVisitor,Describable {
    private HeapItemDump context;

    public ContextualPath() {
    }
    
    public ContextualPath(HeapItemDump context, ReferenceKind kind, int index) {
        super(kind, index);
        this.context = context;
    }

    public ContextualPath(ReferenceKind kind, Long id, int index, HeapItemDump context) {
        super(kind, id, index);
        this.context = context;
    }
    
    public HeapItemDump getContext() {
        return context;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        // The cast holds because the inherited equals has already rejected null and objects of any
        // other class.
        ContextualPath path = (ContextualPath) o;

        if (context != null) {
            if (!context.equals(path.context)) {
                return false;
            }
        } else if (path.context != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null context adds 0, matching equals, where two null contexts count as equal.
        result = 29 * result + ((context != null) ? context.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return super.toString()
            + (context == null ? ""
               : ", hi: " + (context.getClassDesc() == null ? ""
                             : (context.getClassDesc().getName() + ", "))
               + context.getObjectId());
    }
}
