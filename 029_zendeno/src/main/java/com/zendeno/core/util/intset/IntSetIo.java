/*
 * Static helpers that stream int sets, long sets and long-to-long maps through DataOutput and
 * DataInput. Each is written as a leading count followed by the values, and the long forms add a
 * one-byte flag that selects 4- or 8-byte values. Each reader consumes exactly what its matching
 * writer produced, so the int and long formats are not interchangeable.
 */
package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntSetIo {

    public static void writeSet(LongCollection set, int byteWidth, DataOutput out) throws IOException {
        writeLongs(set.iterator(), set.size(), byteWidth, out);
    }

    public static void writeLongs(LongIterator it, int setSize, int byteWidth, DataOutput out) throws IOException {
        // a leading flag records whether the values are written as ints
        boolean useI = byteWidth == 4;
        // Any width other than 4, such as 8 or 2, writes full longs. With width 4, a set {3, 7}
        // takes 1 flag byte, 4 count bytes and 4 bytes per value, 13 in all.
        out.writeBoolean(useI);
        // The count comes from the caller, not from the iteration; readers loop exactly this many
        // times, so a mismatch misaligns every later read.
        out.writeInt(setSize);
        while (it.hasNext()) {
            long next = it.nextLong();
            if (useI) {
                // The cast keeps only the low 32 bits; reading back sign-extends them into a long.
                out.writeInt((int) next);
            } else {
                out.writeLong(next);
            }
        }
    }

    public static void writeSet(it.unimi.dsi.fastutil.ints.IntCollection set, DataOutput out) throws IOException {
        writeIterator(set.iterator(), set.size(), out);
    }

    public static void writeIterator(IntIterator it, int size, DataOutput out) throws IOException {
        out.writeInt(size);
        while (it.hasNext()) {
            out.writeInt(it.nextInt());
        }
    }

    /**
     * Adds into the target, so a set target drops repeats while a list keeps them.
     */
    public static void readInto(it.unimi.dsi.fastutil.ints.IntCollection target, DataInput in) throws IOException {
        int setSize = in.readInt();
        for (int i = 0; i < setSize; i++) {
            target.add(in.readInt());
        }
    }

    public static IntList readSet(DataInput in) throws IOException {
        int setSize = in.readInt();
        IntList result = new IntArrayList(setSize);
        for (int i = 0; i < setSize; i++) {
            result.add(in.readInt());
        }
        return result;
    }

    public static void readInto(LongCollection target, DataInput in) throws IOException {
        boolean useI = in.readBoolean();
        int setSize = in.readInt();
        for (int i = 0; i < setSize; i++) {
            target.add(useI ? in.readInt() : in.readLong());
        }
    }

    public static void writeMap(Long2LongMap map, int byteWidth, DataOutput out) throws IOException {
        boolean useI = byteWidth == 4;
        out.writeBoolean(useI);

        out.writeInt(map.size());
        ObjectIterator<Long2LongMap.Entry> it = Long2LongMaps.fastIterator(map);

        while (it.hasNext()) {
            // Key and value are read out of each entry before advancing, since a fast iterator may
            // hand back the same entry object on each step.
            Long2LongMap.Entry next = (Long2LongMap.Entry) it.next();
            long key = next.getLongKey();
            long value = next.getLongValue();
            if (useI) {
                out.writeInt((int) key);
                out.writeInt((int) value);
            } else {
                out.writeLong(key);
                out.writeLong(value);
            }
        }
    }

    public static void readMap(Long2LongMap map, DataInput in) throws IOException {
        boolean useI = in.readBoolean();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            long k = useI ? in.readInt() : in.readLong();
            long v = useI ? in.readInt() : in.readLong();
            // A repeated key overwrites the earlier one, so the last pair wins.
            map.put(k, v);
        }
    }

    public static void closeQuietly(Object resource) {
        // Null and objects that are not AutoCloseable are skipped; a failing close is printed, not
        // rethrown.
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
