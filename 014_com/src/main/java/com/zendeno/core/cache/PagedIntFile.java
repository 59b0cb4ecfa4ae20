/*
 * Backs a fixed-size table of int values with a memory-mapped file, addressed by row and a byte
 * offset within that row. The constructor picks the file: the given path, created if absent, or a
 * temporary file when no path is given or it could not be created. A new file is sized to rows
 * times row width and its mapping cleared, while an existing file keeps its length and contents.
 * Reads and writes go straight to the mapping, the unchecked variants wrap IOException in
 * RuntimeException, and dispose releases the mapping and removes a temporary file.
 */
package com.zendeno.core.cache;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.memory.MappedRegion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class PagedIntFile {

    private MappedRegion storage;
    protected File file;
    private boolean temporary;
    protected boolean preexisting;
    private int rowCount;
    private long byteLength;
    private long rowWidth;

    public PagedIntFile(int rows, int width, File target) throws IOException {
        this.rowWidth = width;
        this.rowCount = rows;
        // Row width is a long, so the product is computed in long arithmetic; 1000 rows of width
        // 12 give 12000 bytes.
        byteLength = rows * rowWidth;

        preexisting = false;

        if (target != null) {
            file = target;
            if (file.exists()) {
                preexisting = true;
            }
            else {
                file.createNewFile();
            }
        }

        // Also taken when a given path could not be created, so a temporary file is used instead.
        if (file == null || !file.exists()) {
            file = File.createTempFile("jpmp", ".tmp", AgentEnvironment.getTempDir());
            temporary = true;
        }

        // prepare file
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            if (!preexisting) {
                raf.setLength(byteLength);
            }
            openStorage(raf);

            if (temporary) {
                file.deleteOnExit();
            }
        } catch (IOException ex) {
            try {
                raf.close();
            } catch (Throwable ignored) {}

            if (temporary) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            throw ex;
        }
    }

    private void openStorage(RandomAccessFile raf) throws IOException {
        // The RandomAccessFile only serves to set the length; it is closed before the whole file
        // length is mapped read-write.
        raf.close();
        storage = new MappedRegion(file, file.length(), true);
        if (!preexisting) {
            storage.clear();
        }
    }

    public int readValue(int row, int column) throws IOException {
        return storage.getIntNative(offsetOf(row, column));
    }

    public void writeValue(int row, int column, int value) throws IOException {
        storage.putInt(offsetOf(row, column), value);
    }

    public int readValueUnchecked(int row, int column) {
        try {
            return readValue(row, column);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public void writeValueUnchecked(int row, int column, int value) {
        try {
            writeValue(row, column, value);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public void dispose() {
        storage.close();

        if (temporary) {
            if(!file.delete()) {
               try {
                  file.deleteOnExit();
               }
               catch(Exception ex) {
               }
            }
        }
    }

    public int getMaxIndex() {
        return rowCount - 1;
    }

    /**
     * Column is a byte offset inside the row, not an int index: with width 12, row 2 column 8 maps
     * to byte 32.
     */
    final protected long offsetOf(int row, int column) throws IOException {
        return row * rowWidth + column;
    }
}
