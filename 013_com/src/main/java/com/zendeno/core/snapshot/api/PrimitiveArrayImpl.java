package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.api.agent.heap.PrimitiveArray;
import com.zendeno.core.snapshot.objects.ObjectEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * A primitive array; its elements are returned as raw bytes and it references no objects.
 */
class PrimitiveArrayImpl extends HeapObjectImpl implements PrimitiveArray {

    PrimitiveArrayImpl(HeapContext context, ObjectEntry entry) {
        super(context, entry);
    }

    @Override
    public ByteBuffer readData() {
        try {
            return ByteBuffer.wrap(context.dump.readArrayData(id));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Collection<HeapObject> referencedObjects() {
        return Collections.emptyList();
    }
}
