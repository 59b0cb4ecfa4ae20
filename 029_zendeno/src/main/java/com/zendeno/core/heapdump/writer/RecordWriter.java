/*
 * Builds a record data file and, when the owning RecordFile has an id file, a parallel id file of
 * retained sizes. Each writeRecord appends a ref-table entry and the HeapRecord header; the
 * reference and flush hooks do nothing here and are filled in by subclasses. finish closes both
 * streams and hands the files back to the RecordFile as a read buffer and a random-access id
 * reader, so all writing must be done before finish is called.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.agent.io.ChunkOutputStream;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heapdump.writer.refs.RefTable;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RecordWriter {

    private final RefTable refTable;
    protected RecordFile file;
    protected DataOutput output;
    protected ChunkOutputStream stream;
    protected IndexWriter idStream;
    protected ChunkOutputStream idBuffer;

    public RecordWriter(RecordFile file) throws IOException {
        this.file = file;
        this.refTable = file.refTable;
        stream = new ChunkOutputStream(new BufferedFileStream(new FileOutputStream(file.dataFile)));
        output = new DataOutputStream(stream);
        output.writeLong(0L); // 8-byte header before the first record
        // The id stream exists only when RecordFile.open created an id file, so writeRecord checks
        // for it before writing ids.
        if (file.idFile != null) {
            idBuffer = new ChunkOutputStream(new BufferedFileStream(new FileOutputStream(file.idFile)));
            idStream = new IndexWriter(idBuffer, file.analysis.getIdSize());
        }
    }

    void closeStreams() throws IOException {
        ((OutputStream) output).close();
        if (idStream != null) {
            idStream.close();
        }
    }

    public void writeRecord(int index, HeapItem item, int nextIndex, long size) throws IOException {
        refTable.writeEntry(output, index, size, item.isWeak());
        HeapRecord.write(item, output, file.analysis);
        if (idStream != null) {
            writeRef(index, item);
        }
    }

    protected void writeRef(int index, HeapItem item) throws IOException {
        // Entries are positional: the nth entry belongs to the nth call. PaddedRecordWriter keeps
        // them aligned with indices by writing padding.
        idStream.writeEntry(item.getRetainedSize());
    }

    public void writeReference(int refIndex, int refType, boolean isWeak) throws IOException {
    }

    public void flush() throws IOException {
    }

    public long finish() throws IOException {
        closeStreams();
        file.index = AbstractBuffer.open(file.dataFile, file.analysis);
        file.index.setSizes(file.analysis.getFormatVersion(), file.analysis.getIdSize());
        if (file.idFile != null) {
            file.randomAccess = new RandomAccessFile(file.idFile, "r");
        }
        // The total bytes written to the data stream, header included, become the length that
        // bounds the last record.
        return stream.getPosition();
    }
}
