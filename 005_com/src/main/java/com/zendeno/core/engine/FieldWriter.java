package com.zendeno.core.engine;

import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

/**
 * A listener for individual values in heap objects.
 */
public abstract class FieldWriter {
    public abstract void writeCount(HeapItem item, int count) throws IOException;
    
    /**
     * By default a field value is skipped so that the reader stays positioned on the next value.
     */
    public void writeFields(HeapItem item, DumpReader in, FieldDescriptor descriptor, int count) throws IOException {
        descriptor.skipValue(in);
    }
    
    public void writeArray(ArrayElement array, DumpReader in, int count) throws IOException {
        // Skips the array body. The size is computed as a long so that large arrays do not
        // overflow int, for example 8 bytes times 300,000,000 elements.
        in.advance((long) array.getElementSize() * count);
    }
    
    /**
     * Called for an individual value of an item.
     *
     * @param item The heap item owning this value.
     * @param value The value at this position.
     * @param deep A flag passed by the caller
     * @param field Field offset within this class where {@code value} resides.
     *
     * @throws IOException when encountering I/O problems
     */
    public abstract void writeValue(HeapItem item, long value, boolean deep, int field) throws IOException;
    
    /**
     * Returns whether this writer wants to be notified for items of the given type.
     */
    public abstract boolean accepts(HeapObjectType type);
}
