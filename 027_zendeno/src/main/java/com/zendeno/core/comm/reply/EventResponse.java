/*
 * Reads a flag and a count-prefixed list of index and name pairs after the base header. Writing is
 * unsupported.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventResponse extends Response {
    private boolean flag;
    /**
     * LinkedHashMap keeps the wire order. For a duplicate index, the last name wins but the entry
     * keeps its first position.
     */
    private Map<Integer, String> names = new LinkedHashMap<Integer, String>();

    public EventResponse() {
    }

    /**
     * The flag set here is overwritten by read.
     */
    public EventResponse(boolean flag) {
        this.flag = flag;
    }

    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }

    public boolean isFlag() {
        return flag;
    }

    public Map<Integer, String> getNames() {
        return names;
    }

    public boolean hasNames() {
        return !names.isEmpty();
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        flag = input.readBoolean();
        // A count of zero or less reads no pairs, and hasNames then stays false unless names were
        // read before.
        int cnt = input.readInt();
        for (int i = 0; i < cnt; i++) {
            int idx = input.readInt();
            String name = input.readUTF();
            names.put(idx, name);
        }
    }

    public void write(DataWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }
}
