/*
 * Extends a heap reference with a hint, the dump item the reference was found in, and makes that
 * hint part of equality, hashing and text output.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.Streamable;
import com.zendeno.core.heap2.Copyable;

public class ExtendedHeapRef extends HeapRef implements Streamable, Hintable, Copyable {

    private HeapItemDump hint;

    public ExtendedHeapRef() {
    }

    public ExtendedHeapRef(HeapItemDump hint, ReferenceKind kind, int index) {
        super(kind, index);
        this.hint = hint;
    }

    public ExtendedHeapRef(ReferenceKind kind, Long targetId, int index, HeapItemDump hint) {
        super(kind, targetId, index);
        this.hint = hint;
    }
    
    public HeapItemDump getHint() {
        return hint;
    }

    public Object clone() throws CloneNotSupportedException {        
        return super.clone();
    }

    /**
     * super.equals already demands the exact same class, so the cast cannot fail. Two refs are
     * equal only if kind, target, index and hint all match, and two null hints count as equal.
     */
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        ExtendedHeapRef that = (ExtendedHeapRef)o;

        if (hint != null ? !hint.equals(that.hint) : that.hint != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (hint != null ? hint.hashCode() : 0);
        return result;
    }

    /**
     * Appends ", hi: ", then the hint's class name and a comma when a class description resolves,
     * then the hint's object id. Nothing is appended when there is no hint.
     */
    public String toString() {
        return new StringBuffer().append(super.toString()).append(hint == null ? "" : new StringBuffer().append(", hi: ").append(hint.resolveClassDesc() == null ? "" : new StringBuffer().append(hint.resolveClassDesc().getName()).append(", ").toString()).append(hint.getObjectId()).toString()).toString();
    }

}
