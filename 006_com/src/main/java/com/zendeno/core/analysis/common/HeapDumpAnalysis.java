package com.zendeno.core.analysis.common;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapItemVisitor;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.ReferenceKind;

import java.io.File;
import java.io.IOException;

/**
 * Heap analysis of a heap dump written by the agent: a header, the records (heap items and root
 * records, each after a header byte; a zero byte ends them), then the sections that resolveThreads
 * reads.
 */
public abstract class HeapDumpAnalysis extends HeapAnalysis {

    /**
     * The header is the int version, a flag and the stacks and eager flags.
     */
    private static final int HEADER_SIZE = 7;

    protected HeapDumpAnalysis(File snapshotFile, AbstractConnection host, AddressIndexMapper addressMapper, int version,
                               AbstractObjectReader objectLoader, CommConfig compression, int cacheConfig,
                               File loadedFile) throws IOException {
        super(snapshotFile, host, addressMapper, version, objectLoader, compression, cacheConfig, loadedFile);
    }

    /**
     * An empty dump, or one whose flag after the version is false, loads nothing and returns
     * false. The sections after the records are read between the scan and the rebuild, while the
     * reader stands right after the records.
     */
    @Override
    protected boolean readData() throws IOException {
        loadIndexes();

        heapReader.seek(0);
        if (heapReader.length() > 0) {
            setAnalysisVersion(heapReader.readInt());
            if (heapReader.readBoolean()) {
                stacksEnabled = heapReader.readBoolean();
                eagerObjects = heapReader.readBoolean();
                runLoadPhase(false);
                if (resolveThreads()) {
                    rebuild(false, false);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the sections that follow the records; the reader stands right after the terminating
     * zero byte. Returns whether loading goes on. The base dump has no such sections.
     */
    protected boolean resolveThreads() throws IOException {
        return true;
    }

    @Override
    public void processRequest(HeapItemVisitor visitor, ObjectSink sink) throws IOException {
        heapReader.seek(HEADER_SIZE);

        byte header = heapReader.readByte();

        // A zero header byte ends the records, and a header of 2 sets the flag passed with the
        // item.
        while (header != 0) {
            // The type byte is only peeked at: stepping back one byte lets the record reader or
            // the object reader start at it.
            long position = heapReader.getPosition();
            int type = heapReader.readUnsignedByte();
            heapReader.seek(position);

            // Type ids from UNKNOWN's id on denote root records rather than heap items.
            if (type >= ReferenceKind.UNKNOWN.getId()) {
                HeapRecord record = createItemReader();
                record.process(this);
                visitor.visitRecord(record);
            } else {
                visitor.visitLong(position);
                visitor.visitItem(getItemLoaded(sink), header == 2);
            }

            header = heapReader.readByte();
        }
    }
}
