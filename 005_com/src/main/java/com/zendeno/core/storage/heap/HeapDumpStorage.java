package com.zendeno.core.storage.heap;

import java.io.File;

/**
 * The files of a stored heap dump analysis.
 */
public class HeapDumpStorage {

    /**
     * The check file that a complete stored analysis holds ("check.dat").
     */
    public static File getIndexFile(File dataDirectory) {
        return new File(dataDirectory, "check.dat");
    }
}
