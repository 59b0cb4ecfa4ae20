/*
 * Holds one record made of a long id, a ThreadState and a list of ObjectLocation entries, and
 * moves it to and from a binary stream. write emits the id, the state's int id, the entry count
 * and then each entry. read consumes the same order, rebuilds the state with ThreadState.fromId
 * and maps the id through the AddressTranslator.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ThreadState;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.engine.AddressTranslator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class HeapRecord {

    private long id;
    private ThreadState type;
    private ArrayList<ObjectLocation> entries;

    public HeapRecord(long id, ThreadState type, ArrayList<ObjectLocation> entries) {
        this.id = id;
        this.type = type;
        this.entries = entries;
    }

    /**
     * All fields stay null or zero until read fills them.
     */
    public HeapRecord() {
    }

    public ThreadState getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in later writes.
     */
    public ArrayList<ObjectLocation> getEntries() {
        return entries;
    }

    /**
     * convertToIndex does not affect the id. It is only passed on to each entry's own write.
     */
    public void write(DataOutput out, boolean convertToIndex) throws IOException {
        out.writeLong(id);
        out.writeInt(type.getId());
        out.writeInt(entries.size());

        for (ObjectLocation filterItem : entries) {
          filterItem.write(out, convertToIndex);
        }
    }

    /**
     * The count read here sizes the list, and each entry reads with the same translator and
     * version.
     */
    public void read(DataInput in, AddressTranslator idMapper, int serializationVersion) throws IOException {
        id = idMapper.toPhysical(in.readLong());
        type = ThreadState.fromId(in.readInt());
        int numberOfEntries = in.readInt();
        entries = new ArrayList<>(numberOfEntries);
        for (int j = 0; j < numberOfEntries; j++) {
            ObjectLocation filterItem = new ObjectLocation();
            filterItem.read(in, idMapper, serializationVersion);
            entries.add(filterItem);
        }
    }
}
