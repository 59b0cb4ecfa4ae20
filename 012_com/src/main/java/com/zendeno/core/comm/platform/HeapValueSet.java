/*
 * Read-only Set<HeapValue> view over a set of ClassHeapStats. Size and contains go straight to the
 * delegate, iteration casts each element to HeapValue, and removal through the iterator throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.data.ClassHeapStats;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class HeapValueSet extends AbstractSet<HeapValue> {

    private Set<ClassHeapStats> delegate;

    public HeapValueSet(Set<ClassHeapStats> delegate) {
        this.delegate = delegate;
    }

    public int size() {
        return delegate.size();
    }

    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    /**
     * next delegates to nextValue, so each element is cast as it is reached, and one that is not a
     * HeapValue throws ClassCastException there.
     */
    public Iterator<HeapValue> iterator() {
        final Iterator delegateIterator = delegate.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return delegateIterator.hasNext();
            }

            public HeapValue nextValue() {
                return (HeapValue)delegateIterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public Object next() {
                return nextValue();
            }
        };
    }

}
