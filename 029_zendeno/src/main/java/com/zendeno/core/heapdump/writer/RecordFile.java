/*
 * Per-type store of fixed-size records on disk. open either maps an existing data file into an
 * AbstractBuffer for reading, or creates a writer to build the file; finishOffsets then closes the
 * writer and switches to reading. Records begin after an 8-byte header, in slots of recordSize
 * bytes counted from startIndex, and each holds a ref-table entry followed by a HeapRecord header.
 * Reads move the shared buffer position and reuse one HeapRecord, so a result must be used before
 * the next read.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heapdump.writer.refs.RefTable;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordFile {

    protected final HeapItemType type;
    protected final File dir;
    protected int idSize;
    protected final AbstractHeapAnalysis analysis;
    protected int startIndex;
    protected File dataFile;
    protected AbstractBuffer index;
    protected File idFile;
    protected RandomAccessFile randomAccess;
    protected RecordWriter writer;
    /**
     * One instance reused by every read, so each read overwrites what the previous caller
     * received.
     */
    private final HeapRecord record;
    final RefTable refTable;
    protected final long recordSize;
    private long length;
    private int count;

    public RecordFile(HeapItemType type, File dir, AbstractHeapAnalysis analysis) {
        this.type = type;
        this.dir = dir;
        this.idSize = analysis.getIdSize();
        this.analysis = analysis;
        this.refTable = analysis.createSetFactory();
        this.record = new HeapRecord(type);
        // Example: an 8-byte ref-table entry plus a 12-byte INSTANCE header gives 20 bytes per
        // slot.
        this.recordSize = HeapRecord.sizeOf(analysis, type) + refTable.getSize();
    }

    protected long nextOffset(int index) {
        // The last record of this type ends at the file length, because no later record offset
        // exists to read.
        if (index - startIndex + 1 >= count) {
            return length;
        } else {
            return offsetOfRecord(index + 1);
        }
    }

    public void open(int startIndex, int count) throws IOException {
        this.count = count;
        this.startIndex = startIndex;
        // Ids go to a temp file only for compressed analyses. Otherwise idFile stays null, no id
        // stream is created and readIdAt returns 0.
        if (analysis.isCompressed()) {
            idFile = File.createTempFile("jpo", ".id" + type.ordinal(), AgentEnvironment.getTempDir());
        }
        dataFile = getDataFile();
        // An existing data file is opened for reading and no writer is created, so getWriter
        // returns null in that case.
        if (dataFile.isFile()) {
            length = dataFile.length();
            index = AbstractBuffer.open(dataFile, analysis);
            index.setSizes(analysis.getFormatVersion(), analysis.getIdSize());
            if (getOriginalFile().isFile()) {
                DataInputStream in = new DataInputStream(new BufferedReadStream(new FileInputStream(getOriginalFile())));
                refTable.read(in);
                in.close();
            }
        } else {
            createWriter();
        }
    }

    private File getDataFile() {
        return new File(dir, "outgoing.dat" + type.ordinal());
    }

    private File getOriginalFile() {
        return new File(dir, "outgoing.orig" + type.ordinal());
    }

    protected void createWriter() throws IOException {
        writer = new RecordWriter(this);
    }

    public RecordWriter getWriter() {
        return writer;
    }

    public void saveOriginal() throws IOException {
        if (refTable.isDirty()) {
            DataOutputStream out = new DataOutputStream(new BufferedFileStream(new FileOutputStream(getOriginalFile())));
            refTable.write(out);
            out.close();
        }
    }

    /**
     * Releases each resource that was opened and ignores close errors; the temp id file is
     * deleted, or marked for deletion at exit if deleting fails.
     */
    public void close() {
        if (writer != null) {
            try {
                writer.closeStreams();
            } catch (IOException e) {
            }
        }
        if (randomAccess != null) {
            try {
                randomAccess.close();
            } catch (IOException e) {
            }
        }
        if (idFile != null) {
            if (idFile.isFile()) {
                if (!idFile.delete()) {
                    idFile.deleteOnExit();
                }
            }
        }
        if (index != null) {
            index.close();
        }
    }

    public void visit(int index, RecordVisitor visitor) throws IOException {
        // The position is restored in finally, so a visit leaves any read already in progress on
        // the shared buffer where it was.
        long pos = this.index.getPosition();
        if (index == -1) {
            return;
        }
        try {
            long offset = offsetOfRecord(index);
            HeapRecord record = readRecord(index, offset);
            // end is called only when the visitor accepts the record and no visitReference call
            // returns false.
            if (visitor.acceptRecord(record) && readRecords(visitor, record, recordSize(index, offset))) {
                visitor.end();
            }
        } finally {
            this.index.setPosition(pos);
        }
    }

    /**
     * Base records have no reference run: recordSize is 0 and readRecords reads nothing, so visit
     * goes from acceptRecord straight to end.
     */
    protected int recordSize(int index, long offset) {
        return 0;
    }

    protected boolean readRecords(RecordVisitor visitor, HeapRecord record, int recordSize) throws IOException {
        return true;
    }

    public int prefixSize(int index) {
        return 0;
    }

    public HeapRecord getRecord(int index, boolean internal) throws IOException {
        if (index == -1) {
            return null;
        }
        long pos = this.index.getPosition();
        HeapRecord record = readRecord(index, offsetOfRecord(index));
        // With internal set, the buffer position is restored; otherwise it is left just past the
        // header that was read.
        if (internal) {
            this.index.setPosition(pos);
        }
        return record;
    }

    private HeapRecord readRecord(int index, long offset) throws IOException {
        boolean withData = false;
        // In temp-store mode the ref-table entry is read and its result becomes the record's
        // withData flag; otherwise the entry is skipped by its fixed size.
        if (analysis.isTempStore()) {
            this.index.setPosition(offset);
            withData = refTable.read(this.index);
        } else {
            this.index.setPosition(offset + refTable.getSize());
        }
        try {
            record.read(analysis, this.index, index, withData);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return record;
    }

    // records follow an 8-byte header
    protected long offsetOfRecord(int index) {
        // Example: recordSize 20, startIndex 100 and index 103 give 8 + 20 * 3 = 68.
        return 8 + recordSize * (index - startIndex);
    }

    public RefRange refRange(int index) {
        return refTable.lookupRange(this.index, index, offsetOfRecord(index));
    }

    public void finishOffsets() throws IOException {
        // Must run after all records are written; the byte count it returns bounds the last record
        // in nextOffset.
        this.length = writer.finish();
    }

    public long readIdAt(int index) throws IOException {
        if (randomAccess != null) {
            // The id file holds one idSize-byte entry per index from startIndex; an idSize of 4
            // reads an int and any other size reads a long.
            randomAccess.seek((long) (index - startIndex) * idSize);
            if (idSize == 4) {
                return randomAccess.readInt();
            }
            return randomAccess.readLong();
        }
        return 0;
    }

    /**
     * Offset and flag that the ref table lookup returns for one record.
     */
    public static class RefRange {
        
        private long offset;
        private boolean flag;

        public RefRange(long offset, boolean flag) {
            this.offset = offset;
            this.flag = flag;
        }

        public long getOffset() {
            return offset;
        }

        public boolean isFlag() {
            return flag;
        }
        
    }
}
