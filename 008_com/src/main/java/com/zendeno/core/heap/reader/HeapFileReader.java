/*
 * Reads a heap file made of a fixed header followed by a sequence of flagged entries. readHeader
 * must run first, because it fills in the id size, flags and index offset that the index and the
 * entry scan depend on. readEntries then walks the entries that follow the header and passes each
 * one to the collector, either as a full entry or as an id plus its offset.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.HeapOptions;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.IdTransform;
import com.zendeno.core.model.ReferenceKind;

import java.io.File;
import java.io.IOException;

/**
 * Abstract base class for heap stream implementations.
 */
public abstract class HeapFileReader extends HeapAccess {

    protected HeapFileReader(File file, AgentCommunicationThread connection, IdTransform idTransform,
                    int nodePoolSize, HeapOptions heapOptions, CommandSink commandSink, int indexCapacity,
                    File parent) throws IOException
    {
        super(file, connection, idTransform, nodePoolSize, heapOptions, commandSink, indexCapacity, parent);
    }

    @Override
    protected boolean readHeader() throws IOException {
        // read always from the beginning
        rewind();
        // The header is read field by field in file order, so reading must start at position zero
        // even if earlier reads moved it.
        reader.seek(0);

        if (reader.length() > 0) {
            setIdSize(reader.readInt());
            compressedIds = reader.readBoolean();
            wideIndex = reader.readBoolean();
            // An inline flag still takes one byte in the header, so that byte is skipped to keep
            // the following fields aligned.
            if (firstFlagInline) reader.skipBytes(1);
            else firstFlag = reader.readBoolean();

            if(secondFlagInline) reader.skipBytes(1);
            else secondFlag = reader.readBoolean();

            hasSubIndex = reader.readBoolean();
            indexOffset = reader.readId();
            loadIndex(true);
            buildIndex(!firstFlag, true);
            return true;
        }
        // An empty file has no header, and false tells the caller that nothing was loaded.
        return false;
    }

    @Override
    public void readEntries(HeapAccess.EntryCollector collector, HeapVisitor visitor) throws IOException {
        reader.seek(9 + headerLength());

        // Each entry is preceded by a boolean, and a false value ends the scan.
        while (reader.readBoolean()) {
            int refType = reader.readUnsignedByte();
            // step back so the entry is read including its type byte
            long mark = reader.position() - 1;
            reader.seek(mark);
            // Type indexes at or above the instances kind become HeapEntry objects; lower kinds
            // are recorded only as an offset plus the id read by readEntryId.
            if (refType >= ReferenceKind.INSTANCES.getIndex()) {
                HeapEntry entry = new HeapEntry();
                entry.attach(this);
                collector.add(entry);
            } else {
                collector.setOffset(mark);
                collector.addId(readEntryId(visitor), false);
            }
        }
    }
}
