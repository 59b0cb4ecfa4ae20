/*
 * Reads a variable-length list of ListEntry records after the shared header, each record preceded
 * by a marker byte of 1; any other byte ends the list. Subclasses may supply their own list
 * through the protected constructor.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.ListEntry;

import java.io.IOException;
import java.util.ArrayList;

public abstract class EntryListResponse extends BaseResponse {
    private ArrayList<ListEntry> entries;

    protected EntryListResponse(ArrayList<ListEntry> entries_) {
        entries = entries_;
    }

    public EntryListResponse() {
        entries = new ArrayList<ListEntry>();
    }

    public ArrayList<ListEntry> getEntries() {
        return entries;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // Entries are appended to whatever list is held, so a list passed to the protected
        // constructor keeps its existing items, and a second read adds to the first.
        while (reader.readByte() == 1) {
            ListEntry entry = new ListEntry();
            entry.readFrom(reader);
            entries.add(entry);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
