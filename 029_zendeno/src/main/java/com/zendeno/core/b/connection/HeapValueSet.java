/*
 * Wraps a set of ClassStats as a read-only Set of HeapValue without copying it. size and contains
 * go straight to the backing set, and the iterator casts each element to HeapValue as it is handed
 * out.
 */
package com.zendeno.core.b.connection;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.heap2.ClassStats;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class HeapValueSet extends AbstractSet<HeapValue> {
    private Set<ClassStats> values;

    public HeapValueSet(Set<ClassStats> values) {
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
        Iterator<ClassStats> iterator = values.iterator();

        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public HeapValue next() {
                return (HeapValue) iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
