/*
 * Writes one kind's records to the index's data file and, when the index has a temporary id file,
 * writes a parallel stream of per-record values. Each record is the prefix store's bytes followed
 * by the HeapEntry header. This base class writes no references, which keeps records at the fixed
 * stride that RecordIndex.offsetOf() expects. finish() closes the output and hands the index a
 * reader and a random-access view of the id file.
 */
package com.zendeno.core.index;

import com.zendeno.agent.io.ServerAddress;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.engine.index.prefix.RecordPrefixStore;
import com.zendeno.core.engine.io.DataStreams;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.stream.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RecordWriter {

    private final RecordPrefixStore store;
    protected RecordIndex index;
    protected DataOutput out;
    protected CountingOutputStream stream;

    protected ServerAddress idStream;
    protected CountingOutputStream tmpStream;

    public RecordWriter(RecordIndex index) throws IOException {

        this.index = index;
        this.store = index.store;

        stream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(index.datFile2)));
        out = DataStreams.create(stream);
        // Placeholder long so the first record starts at byte 8, matching offsetOf().
        out.writeLong(0);

        if (index.tmpFile != null) {
            tmpStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(index.tmpFile)));
            // Values are written at the width from settings.getStatus(), the same width
            // RecordIndex reads back as entrySize.
            idStream = new ServerAddress(tmpStream, index.settings.getStatus());
        }
    }

    void closeStreams() throws IOException {
        ((OutputStream)out).close();
        if (idStream != null) {
            idStream.close();
        }
    }

    public void writeReference(int ref, int slot, boolean hideAsRecursive) throws IOException {
    }

    public void flushReferences() throws IOException {
    }

    public void writeRecord(int id, HeapItem item, int referenceCount, long current) throws IOException {
        // Prefix bytes must come first, because RecordIndex reads or skips store.size() bytes
        // before the header.
        store.write(out, id, current, item.isRoot());
        HeapEntry.write(item, out, index.settings);
        if (idStream != null) {
            writeId(id, item);
        }
    }

    protected void writeId(int id, HeapItem item) throws IOException {
        // Writes the item's retained size to the id file; GapFillingRecordWriter pads with zeros
        // before calling this.
        idStream.writeValue(item.getRetainedSize());
    }

    public long finish() throws IOException {

        closeStreams();

        index.reader = DumpReader.open(index.datFile2, index.settings);
        index.reader.setSizes(index.settings.getVersion(), index.settings.getStatus());

        if (index.tmpFile != null) {
            index.raf = new RandomAccessFile(index.tmpFile, "r");
        }

        // The byte count equals the data file length and becomes the end bound of the last record.
        return stream.getCount();
    }
}
