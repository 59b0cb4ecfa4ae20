/*
 * Splits one global index space by item type. Items are first counted per type, computeOffsets
 * turns the counts into each type's starting index, and nextOffset then hands out consecutive
 * indices within that type's range. open creates one RecordFile per type over the same ranges, and
 * typeOf and writerFor map an index back to its type and file. write and read persist the counts
 * so that a later run can rebuild the same layout.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class TypeCounter {

    private static final HeapItemType[] TYPES = HeapItemType.values();

    private long count;
    private final int[] counts;
    /**
     * Next index per type. nextOffset advances these values, so after assignment they hold the end
     * of each range rather than its start.
     */
    private final transient int[] offsets;
    private final RecordFile[] writers;

    public TypeCounter() {
        counts = new int[TYPES.length];
        offsets = new int[TYPES.length];
        writers = new RecordFile[TYPES.length];
    }

    public void increment(HeapItem item) {
        count += 1;
        counts[item.getType().ordinal()]++;
    }

    public void computeOffsets() {
        // The total must fit in an int with a small margin, because indices and counts are ints.
        if (count > Integer.MAX_VALUE - 7) {
            throw new RuntimeException("Instance count " + count + " is too large. Please report this incident to support@vendor.example");
        }
        int offset = 0;
        for (int i = 0; i < counts.length; i++) {
            // Example: counts 3, 0, 5 give offsets 0, 3, 3, so items of the third type get indices
            // 3 to 7.
            offsets[i] = offset;
            offset += counts[i];
        }
    }

    public int getCount() {
        return (int) count;
    }

    public int nextOffset(HeapItem item) {
        return offsets[item.getType().ordinal()]++;
    }

    public HeapItemType typeOf(int index) {
        if (index == -1) {
            return null;
        }
        // Scans running totals. With counts 3, 0, 5, index 3 stays at total 3 through the second
        // type, then reaches 8 at the third, so the result is the third type.
        int count = 0;
        for (int i = 0; i < counts.length; i++) {
            count += counts[i];
            if (count > index) {
                return TYPES[i];
            }
        }
        // Indices at or above the total count are rejected.
        throw new IllegalArgumentException("index too large: " + index + ", " + count);
    }

    public RecordFile writerFor(int index) {
        HeapItemType type = typeOf(index);
        if (type != null) {
            return writers[type.ordinal()];
        }
        return null;
    }

    public void open(File base, AbstractHeapAnalysis analysis) throws IOException {
        int startIndex = 0;
        for (int i = 0; i < TYPES.length; i++) {
            HeapItemType type = TYPES[i];
            RecordFile recordFile;
            // Primitive arrays get the base file, which reads no references; object arrays in
            // closed analyses get the reverse-reading file.
            if (type.isPrimitiveArray()) {
                recordFile = new RecordFile(type, base, analysis);
            } else if (analysis.isClosed() && type == HeapItemType.OBJECT_ARRAY) {
                recordFile = new ReferenceArrayFile(type, base, analysis);
            } else {
                recordFile = new OffsetRecordFile(type, base, analysis);
            }
            // Each file's range starts where the previous type's range ended, matching
            // computeOffsets.
            recordFile.open(startIndex, counts[i]);
            startIndex += counts[i];
            writers[type.ordinal()] = recordFile;
        }
    }

    public void finish() throws IOException {
        // Run after all records are written; each file closes its writer and switches to reading.
        for (RecordFile writer : writers) {
            writer.finishOffsets();
        }
    }

    public void close() {
        for (RecordFile writer : writers) {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public void read(DataInput input) throws IOException {
        // Reads the total and then one int per type in enum order, the same order that write
        // emits.
        count = input.readInt();
        for (int i = 0; i < counts.length; i++) {
            counts[i] = input.readInt();
        }
    }

    public void write(DataOutput o) throws IOException {
        o.writeInt(getCount());
        for (int count : counts) {
            o.writeInt(count);
        }
    }

    public void save(File base) throws IOException {
        for (RecordFile writer : writers) {
            writer.saveOriginal();
        }
    }
}
