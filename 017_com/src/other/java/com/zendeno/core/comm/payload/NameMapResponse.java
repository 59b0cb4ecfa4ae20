/*
 * After the base fields, reads a boolean flag and a count-prefixed list of int-to-UTF-string pairs
 * into a map that keeps stream order; writing is unsupported.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NameMapResponse extends BaseResponse {
    private boolean flag;
    /**
     * A repeated id overwrites its name but keeps the position of its first insertion.
     */
    private Map<Integer, String> names = new LinkedHashMap<Integer, String>();

    public NameMapResponse() {
    }

    public NameMapResponse(boolean flag) {
        this.flag = flag;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public boolean isFlag() {
        return flag;
    }

    public Map<Integer, String> getNames() {
        return names;
    }

    @Override
    public void readFrom(PacketReader r) throws IOException {
        super.readFrom(r);
        // The value from the stream overwrites whatever the constructor set.
        flag = r.readBoolean();
        // A size of zero or less reads no pairs.
        int size = r.readInt();
        for (int i = 0; i < size; i++) {
            int id = r.readInt();
            String name = r.readUTF();
            names.put(id, name);
        }
    }

    @Override
    public void writeTo(PacketWriter w) throws IOException {
        throw new UnsupportedOperationException();
    }
}
