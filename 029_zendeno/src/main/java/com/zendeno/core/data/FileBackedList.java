package com.zendeno.core.data;

import java.io.File;
import java.io.IOException;

/**
 * A list whose values live in a file; the file can be handed over once the list is done.
 */
public interface FileBackedList {

    /**
     * Writes out what is still held in memory and returns the file that holds the values.
     */
    File detachFile() throws IOException;
}
