package com.zendeno.core.config.protocol.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;
import java.util.List;

/**
 * Asks the agent for the values that are not references of a batch of heap items (fields of
 * classes and instances, elements of primitive arrays). Writes the count, then per item its
 * address, type code and class id; the reply (HeapItemData) answers each item under its position
 * in this batch. Only write is supported.
 */
public class PrimitiveDataRequest implements ProfileSerializable {
    private final List<Entry> entries;

    public PrimitiveDataRequest(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(entries.size());
        for (Entry entry : entries) {
            out.writeId(entry.address);
            out.writeInt(entry.item.getType().getCode());
            out.writeId(entry.item.getClassId());
        }
    }

    public static class Entry {
        private final HeapItem item;
        private final long address;

        public Entry(HeapItem item, long address) {
            this.item = item;
            this.address = address;
        }

        public HeapItem getItem() {
            return item;
        }
    }
}
