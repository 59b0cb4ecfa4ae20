/*
 * Presents a set of ClassRef values as a read-only Set of HeapValue, delegating size and
 * membership to the wrapped set and casting each element during iteration.
 */
package com.zendeno.core.connection;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.calltree.ClassRef;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class HeapValueSet extends AbstractSet<HeapValue> {

    private Set<ClassRef> values;

    public HeapValueSet(Set<ClassRef> values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean contains(Object o) {
        return values.contains(o);
    }

    @Override
    public Iterator<HeapValue> iterator() {
        // Each element is cast to HeapValue as it is returned, so a ClassRef that is not a
        // HeapValue fails with ClassCastException at that point; removal is refused.
        final Iterator iterator = this.values.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public HeapValue nextValue() {
                return (HeapValue) iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object next() {
                return nextValue();
            }
        };
    }
}
