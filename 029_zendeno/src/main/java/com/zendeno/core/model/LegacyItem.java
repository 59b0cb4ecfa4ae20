package com.zendeno.core.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A row move (from index, to index) that the thread and probe timelines stored with snapshots of
 * versions 66 to 68; such streams are read past it.
 */
public class LegacyItem {
    private final int from;
    private final int to;

    LegacyItem(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public static LegacyItem read(DataInput in) throws IOException {
        int from = in.readInt();
        return new LegacyItem(from, in.readInt());
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(from);
        out.writeInt(to);
    }
}
