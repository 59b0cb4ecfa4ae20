/*
 * Heap analysis over SnapshotFormat files. readData loads the indexes, reads the header and
 * rebuilds the analysis when its second field is true. processRequest then walks the body after
 * that header: items each preceded by a true flag, then a counted group of items, then a counted
 * group of HeaderReader records. Each one is handed to the visitor.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapItemVisitor;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.internal.AbstractConnection;

import java.io.File;
import java.io.IOException;

public class SnapshotFile extends HeapAnalysis {

    public SnapshotFile(File fn, AbstractConnection connection, AddressIndexMapper mapper, int blockSize, CommConfig ctx, int intersectionFactor, File temp) throws IOException {
        super(fn, connection, mapper, blockSize, new SnapshotFormat(), ctx, intersectionFactor, temp);
    }

    @Override
    protected boolean shouldComputeRetained() {
        return true;
    }

    @Override
    protected boolean readData() throws IOException {
        loadIndexes();

        heapReader.seek(0);
        // An empty file or a false flag makes readData return false with nothing rebuilt.
        if (heapReader.length() > 0) {
            setAnalysisVersion(heapReader.readInt());
            if (heapReader.readBoolean()) {
                stacksEnabled = heapReader.readBoolean();
                eagerObjects = heapReader.readBoolean();
                runLoadPhase(false);
                rebuild(false, false);
                return true;
            }
        }

        return false;
    }

    @Override
    protected HeapRecord createItemReader() {
        return new HeaderReader();
    }


    @Override
    public void processRequest(HeapItemVisitor visitor, ObjectSink sink) throws IOException {
        // Offset 7 is just past the header readData reads: a 4-byte version and three 1-byte
        // flags.
        heapReader.seek(7);
        while (heapReader.readBoolean()) {
            visitor.visitLong(heapReader.getPosition());
            // visitLong receives each item's start position first. The boolean passed is false for
            // this flag-terminated group and true for the counted group below.
            visitor.visitItem(getItemLoaded(sink), false);
        }

        int count;
        count = heapReader.readInt();
        for (int i = 0; i < count; i++) {
            visitor.visitLong(heapReader.getPosition());
            visitor.visitItem(getItemLoaded(sink), true);
        }

        count = heapReader.readInt();
        for (int i=0;i<count;i++) {
            // A new reader is made per record, since process stores its fields in that object.
            HeapRecord hri = createItemReader();
            hri.process(this);
            visitor.visitRecord(hri);
        }
    }

    @Override
    protected void readMainDat() throws IOException {
        super.readMainDat();
        // Resets currentSelection after the base read so lookups start fresh.
        currentSelection = -1;
    }

    

}
