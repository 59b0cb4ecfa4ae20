/*
 * Gives read access to a dominator tree stored on disk as dominator.dat, using a per-node offset
 * table kept in dominator.off. The record at each offset holds the node's dominator as an int,
 * then a child count, then that many child ids. getDominator reads the first int; getChildren
 * skips it. The public constructor loads an existing offset table, while the package constructor
 * takes a fresh table that saveOffsets later writes out.
 */
package com.zendeno.core.e.dominator;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.File;
import java.io.IOException;

public class DominatorFile {

    private AbstractBuffer dataFile;
    private AbstractHeapAnalysis heap;
    private IntResultArray offsets;
    public static final String DATA_FILE_NAME = "dominator.dat";
    public static final String OFFSET_FILE_NAME = "dominator.off";

    DominatorFile(AbstractHeapAnalysis heap, File file, IntResultArray offsets) throws IOException {
        this.heap = heap;
        this.offsets = offsets;
        this.dataFile = AbstractBuffer.open(file, heap);
        // The buffer reads with the dump's format version and id size.
        this.dataFile.setSizes(heap.getFormatVersion(), heap.getIdSize());
    }

    public DominatorFile(AbstractHeapAnalysis heap) throws IOException {
        this(heap,
                new File(heap.getAnalysisDir(), DATA_FILE_NAME),
                createOffsets(heap));

        this.offsets.load(new File(heap.getAnalysisDir(), OFFSET_FILE_NAME));
    }

    public void saveOffsets() throws IOException {
        offsets.save(new File(heap.getAnalysisDir(), OFFSET_FILE_NAME));
    }

    static IntResultArray createOffsets(AbstractHeapAnalysis heap) {
        return IntResultArray.create(0, heap.getHeapItemCount(), heap.getDumpLength(), 4);
    }

    public int getDominator(int node) throws IOException {
        long offset = offsets.getLong(node);
        return dataFile.getIntAt(offset);
    }

    public int[] getChildren(int node) throws IOException {
        long offset = 0;
        // Node -1 has no offset entry, so its record is read from the start of the file.
        if (node != -1) {
            offset = offsets.getLong(node);
        }
        // Skips the 4-byte dominator int that begins every record.
        dataFile.setPosition(offset + 4);
        int count = dataFile.readInt();
        int[] children = new int[count];
        for (int i = 0; i < count; i++) {
            children[i] = dataFile.readInt();
        }
        return children;
    }

    /**
     * Each handle is set to null after closing, so a second call does nothing.
     */
    public void closeFiles() {
        if (offsets != null) {
            offsets.close();
            offsets = null;
        }
        if (dataFile != null) {
            dataFile.close();
            dataFile = null;
        }
    }
}
