package com.zendeno.core.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The frontend's own data stored with a snapshot, one entry per name with its version and content.
 */
public class FrontendData {

    private static class Entry {
        private final int version;
        private final String content;

        private Entry(int version, String content) {
            this.version = version;
            this.content = content;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * A later entry of the same name replaces the earlier one.
     */
    public synchronized void register(String name, int version, String content) {
        entries.put(name, new Entry(version, content));
    }

    /**
     * The count, then per entry the name, the version and the content behind a presence flag.
     */
    public synchronized void write(DataOutput out) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().version);
            out.writeBoolean(e.getValue().content != null);
            if (e.getValue().content != null) {
                out.writeUTF(e.getValue().content);
            }
        }
    }
}
