/*
 * Reads list entries into a list and keeps only the entries that report themselves valid; the
 * reply is cacheable and composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.data.ListEntry;

import java.io.IOException;
import java.util.ArrayList;

public class EntryListReply extends BaseResponse {
    private ArrayList<ListEntry> entries = new ArrayList<ListEntry>();

    public ArrayList<ListEntry> getEntries() {
        return entries;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // Each entry is preceded by a true flag, and false ends the list. Invalid entries are
        // still read in full, so the next flag is found at the right position.
        while(packetReader.readBoolean()) {
            ListEntry entry = new ListEntry();
            entry.readFrom(packetReader);
            if(entry.isValid())
                entries.add(entry);
        }
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
