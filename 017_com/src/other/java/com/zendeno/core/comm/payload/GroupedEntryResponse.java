/*
 * Reads three nested lists of stack-frame records and groups them by the long key read inside each
 * thread block, not by thread. Each group keeps the thread id it came from, so one key can gather
 * groups from several threads. Once the stream ends, it produces one GroupedEntry per key, sorted
 * by that type's natural order.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.EntryGroup;
import com.zendeno.core.model.GroupedEntry;
import com.zendeno.core.model.StackFrameRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedEntryResponse extends BaseResponse {
    private List<GroupedEntry> entries = new ArrayList<GroupedEntry>();

    public List<GroupedEntry> getEntries() {
        return entries;
    }

    @Override
    public void readFrom(PacketReader r) throws IOException {
        super.readFrom(r);
        // Keyed by the per-entry methodId values; the thread id travels inside each EntryGroup
        // instead.
        Map<Long, List<EntryGroup>> threadEntries = new HashMap<Long, List<EntryGroup>>();
        // Each of the three loops ends when readBoolean returns false: first threads, then keys
        // within a thread, then frame records within a key.
        while (r.readBoolean()) {
            Long threadId = r.readLongObject();
            while (r.readBoolean()) {
                long methodId = r.readLong();
                // The primitive long is autoboxed to Long here, matching the key type used by put.
                List<EntryGroup> groups = threadEntries.get(methodId);
                if (groups == null) {
                    groups = new ArrayList<EntryGroup>();
                    threadEntries.put(methodId, groups);
                }
                List<StackFrameRecord> records = new ArrayList<StackFrameRecord>();
                while (r.readBoolean()) {
                    StackFrameRecord record = new StackFrameRecord();
                    record.readFrom(r);
                    records.add(record);
                }
                // frames arrive innermost first
                Collections.reverse(records);
                groups.add(new EntryGroup(threadId, records));
            }
        }
        for (Map.Entry<Long, List<EntryGroup>> entry : threadEntries.entrySet()) {
            entries.add(new GroupedEntry(entry.getKey(), entry.getValue()));
        }
        // The sort gives a stable order, because iteration over the HashMap entries above has no
        // defined order.
        Collections.sort(entries);
    }

    @Override
    public boolean isStreamed() {
        return true;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
