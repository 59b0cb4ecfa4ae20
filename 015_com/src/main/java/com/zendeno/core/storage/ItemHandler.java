/*
 * Base for handlers that receive items while they are read, where accepts decides which item types
 * reach a handler. The default writeItem lets the FieldReader read the fields, and writeArray
 * skips length × size bytes, so ten four-byte elements skip 40.
 */
package com.zendeno.core.storage;

import com.zendeno.core.heap.FieldReader;
import com.zendeno.core.heap.GenericItemInfo;
import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.storage.io.DataReader;

import java.io.IOException;

public abstract class ItemHandler {

    public abstract boolean accepts(ItemType type);

    public abstract void handleItem(ItemInfo item, int size) throws IOException;

    public abstract void handleRange(ItemInfo item, long offset, boolean first, int size) throws IOException;

    public void writeItem(ItemInfo item, DataReader writer, FieldReader index, int size) throws IOException {
        index.read(writer);
    }

    public void writeArray(GenericItemInfo container, DataReader writer, int size) throws IOException {
        long arrayLength = container.getLength();
        writer.skip(arrayLength * size);
    }

}
