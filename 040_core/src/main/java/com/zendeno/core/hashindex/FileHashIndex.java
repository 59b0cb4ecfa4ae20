/*
 * Provides the file backing shared by the file-based hash index stores. The constructor reopens an
 * existing key file as it is, or creates the given file (or a temporary file when none is given),
 * and sizes a new file to dataSize. It then hands the open RandomAccessFile to the subclass
 * through open. Because open runs inside this constructor, subclass fields that open sets must not
 * carry initializers, which would run afterwards and overwrite them. Temporary files are removed
 * on close, on finalization, or at exit.
 */
package com.zendeno.core.hashindex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class FileHashIndex extends HashIndex {

    protected File dataFile;
    private boolean tempFile;
    /**
     * When set, the file content is kept: the constructor does not resize the file and zeroFill
     * writes nothing.
     */
    private boolean existing = false;
    protected File exportTarget;


    protected FileHashIndex(int fixedWidth, int secondWidth, int firstWidth, int thirdWidth, int recordSize, File keyFile) throws IOException {
        super(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize);

        if(keyFile != null) {
            dataFile = keyFile;
            if(dataFile.exists()) {
                existing = true;
            } else {
                dataFile.createNewFile();
            }

        }
        if(dataFile == null || !dataFile.exists()) {
            dataFile = File.createTempFile("jpmp", ".tmp");
            tempFile = true;
        }

        RandomAccessFile f = new RandomAccessFile(dataFile, "rw");

        try {
            if(!existing) {
                f.setLength(dataSize);
            }
            open(f);
            if(tempFile) {
                dataFile.deleteOnExit();
            }
        } catch(IOException e) {
            f.close();
            if(tempFile) {
                dataFile.delete();
            }
            throw e;
        }
    }

    public void setExportTarget(File target) {
        exportTarget = target;
    }

    protected abstract void open(RandomAccessFile raf) throws IOException;

    /**
     * Writes 512 KiB zero blocks from the current file position until dataSize + 5000 bytes are
     * covered, so the file can end past dataSize: for dataSize 1,000,000 that is two blocks, or
     * 1,048,576 bytes.
     */
    protected final void zeroFill(RandomAccessFile raf) throws IOException {
        if(existing) return;
        byte[] b = new byte[0x80000];
        for(long l = 0; l < dataSize + 5000; l += b.length) {
            raf.write(b);
        }
    }

    protected boolean isTemporary() {
        return tempFile;
    }

    protected File getDataFile() {
        return dataFile;
    }

    protected File getTargetFile() {
        return exportTarget;
    }

    protected void finalize() throws Throwable {
        if(tempFile) {
            dataFile.delete();
        }
        super.finalize();
    }

    public void close() {
        super.close();
        if(tempFile) {
            if(!dataFile.delete()) {
                try {
                    dataFile.deleteOnExit();
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Runs the base class step but returns the export target, not the data file.
     */
    public File getKeyFile() throws IOException {
        super.getKeyFile();
        return exportTarget;
    }
}
