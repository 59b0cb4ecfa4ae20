/*
 * Reads a separate index stream for a heap snapshot and hands a ClassInstanceHelper to the
 * superclass. readIndexHeader decides whether a usable index exists and sets the sorted and
 * compact flags. readIndex then replays the index into an IndexSink: first object entries, then
 * class entries, then heap entries. For each object and class entry, the index position is
 * recorded as its key before the entry is read.
 */
package com.zendeno.core.snapshot.instance;

import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.IdTransform;

import java.io.File;
import java.io.IOException;

public class IndexedSnapshotFile extends HeapAccess {
    public IndexedSnapshotFile(File file, AgentCommunicationThread agentCommunicationThread, IdTransform idTransform, int defaultThreadOverheadMs, CommandSink commandSink, int recordCount, File indexFile) throws IOException {
        super(file, agentCommunicationThread, idTransform, defaultThreadOverheadMs, new ClassInstanceHelper(), commandSink, recordCount, indexFile);
    }

    @Override
    public boolean isIndexed() {
        return true;
    }

    @Override
    protected boolean readIndexHeader() throws IOException {
        // The header is verified before the index is examined.
        verifyHeader();

        indexStream.seek(0);
        // An empty index stream, or one whose indexed flag is false, returns false.
        if (indexStream.length() > 0) {
            setIndexSize(indexStream.readInt());

            boolean indexed = indexStream.readBoolean();
            if (indexed) {
                sorted = indexStream.readBoolean();
                compact = indexStream.readBoolean();
                initIndex(false);
                initFlags(false, false);
                return true;
            }
        }

        return false;
    }

    @Override
    public void readIndex(HeapAccess.IndexSink indexSink, HeapVisitor heapVisitor) throws IOException {
        // The header is an int plus three booleans, 4 + 1 + 1 + 1 = 7 bytes, so the entries start
        // at offset 7.
        indexStream.seek(7);
        // Object entries are each preceded by true, and the list ends at false. They are added
        // with false, while class entries are added with true.
        while (indexStream.readBoolean()) {
            indexSink.addKey(indexStream.position());
            indexSink.addObject(readEntry(heapVisitor), false);
        }

        // Class entries are count-prefixed rather than flagged.
        int classIndexCount = indexStream.readInt();
        for (int i = 0; i < classIndexCount; i++) {
            indexSink.addKey(indexStream.position());
            indexSink.addObject(readEntry(heapVisitor), true);
        }

        // Heap entries are count-prefixed as well, and each one reads itself through this object.
        int heapEntryCount = indexStream.readInt();
        for (int i = 0; i < heapEntryCount; i++) {
            HeapEntry heapEntry = new HeapEntry();
            heapEntry.read(this);
            indexSink.addHeapEntry(heapEntry);
        }
    }

    @Override
    protected void resetIndex() throws IOException {
        super.resetIndex();
        // currentIndex is set to -1 after the superclass reset.
        currentIndex = -1;
    }
}
