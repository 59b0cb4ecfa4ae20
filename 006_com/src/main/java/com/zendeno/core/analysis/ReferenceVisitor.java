package com.zendeno.core.analysis;

import java.io.IOException;

/**
 * Walks the outgoing references of one object of a heap analysis: visitEntry for the object itself,
 * then visitReference for each reference, then finish. Returning false from visitEntry skips the
 * references and finish; returning false from visitReference stops at that reference.
 */
public abstract class ReferenceVisitor {

    public boolean visitEntry(HeapEntry entry) throws IOException {
        return true;
    }

    /**
     * @param target the index of the referenced object
     * @param index the field index of an instance, the element index of an array
     * @param flag whether the reference is a strong or weak one, as the walking analysis tells
     */
    public boolean visitReference(int target, int index, boolean flag) throws IOException {
        return true;
    }

    public void finish() throws IOException {
    }
}
