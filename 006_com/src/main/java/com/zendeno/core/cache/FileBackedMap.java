package com.zendeno.core.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Hash index whose records live in a file, either the given one or a temporary file.
 */
abstract class FileBackedMap extends HashIndex {
    /**
     * userFile is set separately through setUserFile and is the path the records and keys are
     * finally handed over under by getFile.
     */
    protected File file, userFile;
    private boolean existed = false, tempCreated;

    /**
     * @param maxInstances number of instances the map must hold
     * @param keySize      width of a key
     * @param valueSize    width of a value
     * @param nrOfFields   width of an index slot
     * @param recordSize   size of one record in bytes
     * @param file         backing file, or null for a temporary file
     */
    protected FileBackedMap(final int maxInstances, final int keySize, final int valueSize, final int nrOfFields, final int recordSize, final File file)
    throws IOException {
        // The superclass fixes capacity and byteSize, so byteSize is already valid when the file
        // length is set below.
        super(maxInstances, keySize, valueSize, nrOfFields, recordSize);
        // check file
        if (file != null) {
            this.file = file;
            if (this.file.exists())
            this.existed = true; // normal file
            else this.file.createNewFile();
        }

        // A null file, or a given file that createNewFile could not bring into existence, falls
        // back to a temporary file.
        if (this.file == null || !this.file.exists()) {
            this.file = File.createTempFile("jpmp", ".tmp"); // no or not an existing file
            this.tempCreated = true;
        }
        // now open exists or tmp file
        RandomAccessFile r = new RandomAccessFile(this.file, "rw");
        try {
            // Only a fresh file is sized to byteSize; an existing file keeps its length and
            // contents.
            if (!this.existed) r.setLength(byteSize);
            initMapping(r);
            // Temporary files are scheduled for deletion only once mapping has succeeded; on
            // failure they are deleted right away below.
            if (this.tempCreated) this.file.deleteOnExit();
        } catch (IOException e) {
            // The file handle is closed before rethrowing so a failed construction does not keep
            // the file open.
            r.close();
            if (tempCreated) this.file.delete();
            throw e;
        }
    }

    public void setUserFile(File userFile) {
        this.userFile = userFile;
    }

    protected abstract void initMapping(RandomAccessFile r) throws IOException;

    /**
     * Writes zeros from the current file position for a file this instance created, in 512 KiB
     * blocks, until at least byteSize + 5000 bytes are covered. Existing files are left untouched.
     */
    protected final void preallocate(final RandomAccessFile r) throws IOException {
        if (!this.existed) {
            final byte[] zb = new byte[1024 * 512];
            for (long z = 0; z < byteSize + 5000; z += zb.length)
                r.write(zb);
        }
    }

    @Override
    protected boolean isKeysTemporary() {
        return tempCreated;
    }

    @Override
    protected File getDataFile() {
        return file;
    }

    @Override
    protected File getUserFile() {
        return userFile;
    }

    @Override
    protected void finalize() throws Throwable {
        if (tempCreated) file.delete();
        super.finalize();
    }


    // overwritten methods from HashIndex //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void refresh() {
        super.refresh();
        // When immediate deletion of a temporary file fails, deletion is deferred to JVM exit
        // instead.
        if (tempCreated && !file.delete()) try {
            file.deleteOnExit();
        } catch (Exception e) {

        }
    }

    @Override
    public File getFile() throws IOException {
        // The superclass call moves the keys file beside the user file; the user file itself is
        // returned.
        super.getFile();
        return userFile;
    }
}
