/*
 * Reads nested lists, each ended by a false marker: headers, the timestamped entries of each
 * header, and the IdAndFlags of each entry. It regroups the entries by timestamp across all
 * headers and then sorts the groups.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.TimestampedEntry;
import com.zendeno.core.data.IdAndFlags;
import com.zendeno.core.data.TimestampedEntries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigResponse extends Response {
    private List<TimestampedEntries> groups = new ArrayList<TimestampedEntries>();

    public List<TimestampedEntries> getGroups() {
        return groups;
    }

    public boolean isOrdered() {
        return true;
    }

    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        Map<Long, List<TimestampedEntry>> result = new HashMap<Long, List<TimestampedEntry>>();
        // Each of the three nested loops continues while its marker boolean is true; a false ends
        // that level only.
        while (input.readBoolean()) {
            long header = input.readId();
            while (input.readBoolean()) {
                long timestamp = input.readLong();
                // The grouping key is the timestamp alone. Headers 7 and 9 that both carry
                // timestamp 100 therefore produce one group holding two entries.
                List<TimestampedEntry> listList = result.get(timestamp);
                if (listList == null) {
                    listList = new ArrayList<TimestampedEntry>();
                    result.put(timestamp, listList);
                }
                List<IdAndFlags> idAndFlags = new ArrayList<IdAndFlags>();
                while (input.readBoolean()) {
                    IdAndFlags entry = new IdAndFlags();
                    entry.readFrom(input);
                    idAndFlags.add(entry);
                }
                // The stored IdAndFlags order is the reverse of the wire order.
                Collections.reverse(idAndFlags);
                listList.add(new TimestampedEntry(header, idAndFlags));
            }
        }
        for (Iterator<Map.Entry<Long, List<TimestampedEntry>>> it = result.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, List<TimestampedEntry>> entry = it.next();
            groups.add(new TimestampedEntries(entry.getKey(), entry.getValue()));
        }
        // HashMap iteration order is unspecified, so the groups are put in TimestampedEntries'
        // natural order.
        Collections.sort(groups);
    }
}
