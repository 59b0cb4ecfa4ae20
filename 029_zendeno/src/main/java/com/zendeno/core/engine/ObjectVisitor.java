/*
 * Callbacks used while a heap record is read; subclasses must handle references, counts and
 * accepted types, while the default handlers for field details and array contents only skip past
 * the data.
 */
package com.zendeno.core.engine;

import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

public abstract class ObjectVisitor {

    public abstract void writeValue(HeapItem referencedInstance, long referenceId, boolean includeNull, int updateMaxCount) throws IOException;

    public abstract boolean accepts(HeapItemType heapItemType);

    public abstract void writeCount(HeapItem referencedInstance, int updateMaxCount) throws IOException;

    public void writeDetails(HeapItem heapItem,  AbstractBuffer reader, FieldInfo fieldInfo, int updateMaxCount) throws IOException {
        fieldInfo.skipValue(reader);
    }

    public void writeTotalSize(ArrayElement arrayElement, AbstractBuffer reader, int updateMaxCount) throws IOException {
        // Skips element size times count bytes; for example 10 elements of 4 bytes advance the
        // reader by 40.
        reader.advance((long) arrayElement.getElementSize(reader) * updateMaxCount);
    }
}
