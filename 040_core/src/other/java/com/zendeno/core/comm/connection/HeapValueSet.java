/*
 * Presents a set of heap value records as a set of heap values without copying it. Size,
 * membership and iteration go straight to the wrapped set, so later changes to that set show
 * through the view.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.heap.HeapValueRecord;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only view of a set of heap value records as a set of heap values.
 */
public class HeapValueSet extends AbstractSet<HeapValue> {
    private Set<HeapValueRecord> values;

    public HeapValueSet(Set<HeapValueRecord> initialValues) {
        values = initialValues;
    }

    public int size() {
        return values.size();
    }

    public boolean contains(Object o) {
        return values.contains(o);
    }

    public Iterator<HeapValue> iterator() {

        return new Iterator<HeapValue>() {
            private Iterator<HeapValueRecord> iterator = values.iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }

            // Each record is cast to HeapValue on the way out; remove is refused, so the view
            // cannot shrink the backing set.
            public HeapValue nextValue() {
                return (HeapValue) iterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public HeapValue next() {
                return nextValue();
            }
        };
    }
}
