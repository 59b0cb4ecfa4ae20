package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.HeapObject;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Read-only collection of heap objects over a list of object ids; each object is created as the
 * iteration reaches it. An object that cannot be read is returned as null.
 */
class HeapObjectList extends AbstractCollection<HeapObject> {
    private final IntCollection objectIds;
    private final HeapContext context;

    HeapObjectList(IntCollection objectIds, HeapContext context) {
        this.objectIds = objectIds;
        this.context = context;
    }

    @Override
    public Iterator<HeapObject> iterator() {
        IntIterator ids = objectIds.iterator();
        return new Iterator<HeapObject>() {
            @Override
            public boolean hasNext() {
                return ids.hasNext();
            }

            @Override
            public HeapObject next() {
                try {
                    return HeapObjectImpl.of(context, context.dump.getObject(ids.nextInt()));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    @Override
    public int size() {
        return objectIds.size();
    }
}
