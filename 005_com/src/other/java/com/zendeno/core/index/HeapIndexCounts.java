/*
 * Assigns each heap item a logical index in one range ordered by kind, then maps indices back to a
 * kind and to that kind's RecordIndex. Items are first passed to count(). prepareOffsets() turns
 * the per-kind counts into starting indices, and nextIndex() then hands out consecutive indices
 * inside each kind's block. create() opens one index per kind over the same blocks, in ordinal
 * order.
 */
package com.zendeno.core.index;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class HeapIndexCounts {

    private static final HeapObjectType[] KINDS = HeapObjectType.values();
    private long total;
    private final int[] counts = new int[KINDS.length];            // # instances per type
    /**
     * Start index of each kind's block; nextIndex() advances it, and write() does not store it.
     */
    private final transient int[] offsets = new int[KINDS.length];  // # running offsets
    private final RecordIndex[] writers = new RecordIndex[KINDS.length];

    public void count(HeapItem item) {
        total++;
        counts[item.getType().ordinal()]++;
    }

    public void prepareOffsets() {

        // Rejects totals too large for the int indices handed out below.
        if (total > Integer.MAX_VALUE - 7) {
            throw new RuntimeException("Instance count " + total + " is too large. Please report this incident to support@vendor.example");
        }

        // Prefix sums: counts [3, 5, 2] give offsets [0, 3, 8].
        int offset = 0;
        for (int i = 0; i < counts.length; i++) {
            offsets[i] = offset;
            offset += counts[i];
        }
    }

    public int total() {
        return (int) total;
    }

    public int nextIndex(HeapItem item) {
        // Post-increment: with offsets [0, 3, 8], the first two items of the second kind get 3 and
        // 4.
        return offsets[item.getType().ordinal()]++;
    }

    public HeapObjectType kindAt(int index) {
        if (index == -1) {
            return null;
        }
        // Linear scan over running totals: with counts [3, 5, 2], index 4 first falls below a
        // running length at 8, so kind 1 is returned; an index of 10 or more throws.
        int length = 0;
        for (int i = 0; i < counts.length; i++) {
            length += counts[i];
            if (length > index) {
                return KINDS[i];
            }
        }
        throw new IllegalArgumentException("index too large: " + index + ", " + length);
    }

    public RecordIndex writerAt(int index) {
        HeapObjectType type = kindAt(index);
        if (type != null) {
            return writers[type.ordinal()];
        }
        return null;
    }

    public void create(File parent, HeapAnalysis settings) throws IOException {
        int offset = 0;
        for (int i = 0; i < KINDS.length; i++) {
            HeapObjectType kind = KINDS[i];
            RecordIndex writer;
            // Primitive arrays get the plain fixed-stride index, legacy-format object arrays the
            // packed variant, and every other kind the offset-table index.
            if (kind.isPrimitiveArray()) {
                writer = new RecordIndex(kind, parent, settings);
            } else if (settings.isLegacyFormat() && kind == HeapObjectType.OBJECT_ARRAY) {
                writer = new PackedRecordIndex(kind, parent, settings);
            } else {
                writer = new OffsetRecordIndex(kind, parent, settings);
            }
            writer.open(offset, counts[i]);
            offset += counts[i];
            writers[kind.ordinal()] = writer;
        }
    }

    /**
     * Needs create() first, since every slot of writers is used without a null check.
     */
    public void finishWriting() throws IOException {
        for (RecordIndex writer : writers) {
            writer.updateLength();
        }
    }

    public void closeAll() {
        for (RecordIndex writer : writers) {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Reads the counts written by write(); offsets are left as they were.
     */
    public void read(DataInput in) throws IOException {
        total = in.readInt();
        for (int i=0; i<counts.length; i++) {
            counts[i] = in.readInt();
        }
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(total());
        for (int i:counts) {
            out.writeInt(i);
        }
    }

    public void save(File parent) throws IOException {
        for (RecordIndex writer : writers) {
            writer.save();
        }
    }
}
