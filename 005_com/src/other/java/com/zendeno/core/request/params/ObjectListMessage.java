/*
 * Serializes a list of heap items paired with ids. write sends the entry count as an int, then for
 * each entry its long id, the item's type id and its reference value, in list order. Reading
 * throws.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.HeapItem;

import java.io.IOException;
import java.util.List;

public class ObjectListMessage implements ObjectReadable
{

    private final List<Entry> entries;

    public ObjectListMessage(List<Entry> entries)
    {
        this.entries = entries;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        out.writeInt(entries.size());
        for (Entry entry : entries)
        {
            // writeTo is private to Entry but callable here, since Java lets an outer class reach
            // private members of its nested classes.
            entry.writeTo(out);
        }
    }

    public static class Entry
    {

        private final HeapItem object;
        private final long id;

        /**
         * object must be non-null with a type and a reference, because writeTo dereferences all
         * three.
         */
        public Entry(HeapItem object, long id)
        {
            this.object = object;
            this.id = id;
        }

        public HeapItem getObject()
        {
            return object;
        }

        private void writeTo(DataCursor out) throws IOException
        {
            out.writeLong(id);
            out.writeInt(object.getType().getId());
            out.writeValue(object.getReference().getValue());
        }
    }
}
