package com.zendeno.core.store;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.ValueSummary;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stream form of the analysis' id lists and id-to-value maps: a compact flag (true when the width
 * is 4, so every value is written as an int), the count, then the values or key/value pairs.
 */
public class CacheSerializer {

    private CacheSerializer() {
    }

    public static void writeLongs(ValueSummary values, int width, DataOutput out) throws IOException {
        boolean compact = width == 4;
        out.writeBoolean(compact);
        out.writeInt(values.size());
        LongIterator it = values.iterator();
        while (it.hasNext()) {
            long value = it.next();
            if (compact) {
                out.writeInt((int) value);
            } else {
                out.writeLong(value);
            }
        }
    }

    /**
     * Adds the values to the given list, after what it already holds.
     */
    public static void readLongs(ValueSummary values, DataInput in) throws IOException {
        boolean compact = in.readBoolean();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            values.add(compact ? in.readInt() : in.readLong());
        }
    }

    public static void writePairs(Long2LongMap map, int width, DataOutput out) throws IOException {
        boolean compact = width == 4;
        out.writeBoolean(compact);
        out.writeInt(map.size());
        for (Long2LongMap.Entry entry : map.long2LongEntrySet()) {
            if (compact) {
                out.writeInt((int) entry.getLongKey());
                out.writeInt((int) entry.getLongValue());
            } else {
                out.writeLong(entry.getLongKey());
                out.writeLong(entry.getLongValue());
            }
        }
    }

    public static void readPairs(Long2LongMap map, DataInput in) throws IOException {
        boolean compact = in.readBoolean();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            long key = compact ? in.readInt() : in.readLong();
            long value = compact ? in.readInt() : in.readLong();
            map.put(key, value);
        }
    }
}
