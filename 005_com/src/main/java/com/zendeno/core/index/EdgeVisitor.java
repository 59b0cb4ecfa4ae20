package com.zendeno.core.index;

import java.io.IOException;

/**
 * Receives one heap object and then each object it references, while the heap is walked edge by
 * edge. Returning false from a call stops the walk of the current object.
 */
public interface EdgeVisitor {
    /**
     * Called once for the object whose references follow.
     */
    boolean onEntry(HeapEntry entry) throws IOException;

    /**
     * Called for each reference of the current object: the target id (-1 for none), the index of
     * the field holding it (-1 where no field applies) and whether the reference was substituted.
     */
    boolean onReference(int id, int fieldIndex, boolean substitute) throws IOException;
}
