/*
 * Encodes a heap filter request onto the agent data stream. The write method emits the type byte,
 * the limit, the heap filter and the entry count, then has each FilterEntry write its include
 * flag, its item count and its query items. The session version is passed unchanged down to every
 * query item.
 */
package com.zendeno.core.query;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap.QueryItem;
import com.zendeno.core.protocol.heapwalker.HeapFilter;
import com.zendeno.core.protocol.heapwalker.QueryItemLists;

import java.io.IOException;
import java.util.List;

public class FilterListMessage extends HeapRequest {

    /**
     * This leading byte identifies the request kind, so it must be the first value written.
     */
    private static final int MESSAGE_TYPE = 4;

    /**
     * A filter list entry has an item set and an include flag.
     */
    public static class FilterEntry {

        private List<QueryItem> entries;

        private boolean include;

        public FilterEntry(List<QueryItem> entries, boolean include) {
            this.entries = QueryItemLists.copyOf(entries);
            this.include = include;
        }

        /**
         * Each entry is laid out as flag, short count, then items. For example, an excluding entry
         * with three items writes false, then 3, then three item records.
         */
        public void write(AgentDataOutput dataOutputStream, int sessionVersion) throws IOException {
            dataOutputStream.writeBoolean(include);
            dataOutputStream.writeShort(entries.size());
            for (QueryItem queryItem : entries) {
                queryItem.write(dataOutputStream, sessionVersion);
            }
        }
    }

    private final List<FilterEntry> entries;

    private final int limit;

    private final HeapFilter filter;

    public FilterListMessage(int id, List<FilterEntry> entries, int limit, HeapFilter filter) {
        super(id);
        this.entries = entries;
        this.limit = limit;
        this.filter = filter;
    }

    public void write(AgentDataOutput dataOutputStream, int sessionVersion) throws IOException {
        dataOutputStream.writeByte(MESSAGE_TYPE);
        dataOutputStream.writeInt(limit);
        HeapFilter.write(filter, dataOutputStream);
        // A null entry list is written as a zero count, so the stream has the same shape as it
        // would for an empty list.
        if (entries == null) {
            dataOutputStream.writeShort(0);
        } else {
            dataOutputStream.writeShort(entries.size());
            for (FilterEntry entry : entries) {
                entry.write(dataOutputStream, sessionVersion);
            }
        }
    }
}
