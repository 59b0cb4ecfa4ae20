/*
 * Reads one item from the snapshot input. A one-byte type id picks one of three reader objects
 * held since construction. That reader is given the method map, settings and size flag and then
 * parses the rest of the item. The same header and reader instances are reused on every call, so
 * the ItemInfo returned is overwritten by the next read.
 */
package com.zendeno.core.storage;

import com.zendeno.core.heap.ClassItemInfo;
import com.zendeno.core.heap.GenericItemInfo;
import com.zendeno.core.heap.InstanceItemInfo;
import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.storage.io.DataReader;
import com.zendeno.core.util.collections.maps.HotspotMap;

import java.io.IOException;

public abstract class ItemReader {

    public static class ItemHeader {
        public ItemType type;
        public int size;
    }

    private ClassItemInfo classReader;
    private InstanceItemInfo instanceRreader;
    private GenericItemInfo otherReader;
    private ItemHeader header = new ItemHeader();

    protected ItemReader(ClassItemInfo classReader, InstanceItemInfo instanceRreader, GenericItemInfo otherReader) {
        this.classReader = classReader;
        this.instanceRreader = instanceRreader;
        this.otherReader = otherReader;
    }

    public ItemInfo read(Snapshot modifier, HotspotMap<MethodInfo> methodMap, Snapshot.ReadOptions heapModifier, boolean withSize, ItemHandler c, boolean heap) throws IOException {
        readHeader(modifier.getInput(), header);
        // An id that ItemType cannot map ends the read with null instead of an item.
        if(header.type == null){
            return null;
        }

        ItemInfo item;
        switch (header.type) {
            case CLASS:
                item = classReader;
                break;
            case INSTANCE:
                item = instanceRreader;
                break;
            default:
                item = otherReader;
                otherReader.setType(header.type);
                break;
        }
        item.setMethodMap(methodMap);
        item.setSettings(modifier.getSettings());
        item.setWithSize(withSize);
        // A handler that does not accept this item type is dropped, so the item is read without
        // one.
        if (c != null && !c.accepts(header.type)) {
            c = null;
        }
        item.read(modifier, heapModifier, c, heap, header);
        return item;
    }

    protected void readHeader(DataReader reader, ItemHeader header) throws IOException {
        // The raw type byte is kept in size as well as being mapped to the type.
        header.size = readType(reader);
        header.type = ItemType.fromId(header.size);
    }

    protected short readType(DataReader reader) throws IOException {
        // Reads one unsigned byte, so the id is always in 0..255.
        return (short) reader.readUnsignedByte();
    }

}
