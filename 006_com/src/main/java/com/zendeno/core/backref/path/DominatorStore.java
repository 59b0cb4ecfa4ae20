/*
 * Keeps per-object dominator records in a file. Each record is the dominator int, an element count
 * and that many ints, and its byte offset is stored in the object's snapshot cache entry. Records
 * are written first through writeEntry; reopenForReading then closes the writer and opens a reader
 * for getDominator and readDominatorList. An existing file in the analysis directory is reused for
 * reading with no writer created. Without an analysis directory, a temporary file is used and
 * deleted on refresh.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DominatorStore implements Refreshable {
    private File file;
    private HeapDataReader reader;
    private HeapAnalysis snapshot;
    /**
     * The counter sits above the buffer, so its count includes bytes still buffered and equals the
     * offset of the next record.
     */
    private CountingOutputStream bufferedOut;
    private DataOutputStream dataOut;
    
    public static final String FILE_NAME = "dominator.dat";

    public DominatorStore(HeapAnalysis snapshot) throws IOException {
        this.snapshot = snapshot;
        boolean exists = false;
        if(snapshot.getAnalysisDir() != null) {
            file = new File(snapshot.getAnalysisDir(), FILE_NAME);
            exists = file.exists();
            if(!exists) {
                file.createNewFile();
            }
        } else {
            file = File.createTempFile("jpdom", ".tmp");
        }
        
        if(exists) {
            reader = HeapDataReader.open(file, true, snapshot);
            reader.setVersion(snapshot.getVersion());
        } else {
            bufferedOut = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            dataOut = new DataOutputStream(bufferedOut);
        }
    }

    /**
     * Negative ids write a record without storing an offset; readDominatorList(-1) reads from
     * offset 0, the first record in the file.
     */
    void writeEntry(int id, int dominator, int[] items) throws IOException {
        if(id >= 0) {
            snapshot.getCache().entryAt(id).setOffset(bufferedOut.getCount());
        }
        dataOut.writeInt(dominator);
        dataOut.writeInt(items.length);
        for(int i = 0; i < items.length; i++) {
            dataOut.writeInt(items[i]);
        }
    }

    /**
     * The dominator is the first int of the record, so it is read directly at the stored offset.
     */
    public int getDominator(int id) throws IOException {
        long offset = snapshot.getCache().entryAt(id).getOffset();
        return reader.readIntAt(offset);
    }

    public int[] readDominatorList(int i) throws IOException {
        long offset = 0;
        if(i != -1) {
            offset = snapshot.getCache().entryAt(i).getOffset();
        }
        // Skips the 4-byte dominator field to reach the count.
        reader.seek(offset + 4);
        int count = reader.readInt();
        int[] list = new int[count];
        for(int j = 0; j < count; j++) {
            list[j] = reader.readInt();
        }
        return list;
    }
    
    void reopenForReading() throws IOException {
        bufferedOut.close();
        reader = HeapDataReader.open(file, true, snapshot);
        reader.setVersion(snapshot.getVersion());
    }
    
    @Override
    public void refresh() {
        reader = null;
        System.gc();
        if(snapshot.getAnalysisDir() == null) {
            if(!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
    
    public void deleteFile() {
        try {
            bufferedOut.close();
            reader = null;
            System.gc();
        } catch(IOException e) {}
        // A failed delete is retried once after 200 ms, then left to deleteOnExit.
        if(!file.delete()) {
            try {
                Thread.sleep(200);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
            if(!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
