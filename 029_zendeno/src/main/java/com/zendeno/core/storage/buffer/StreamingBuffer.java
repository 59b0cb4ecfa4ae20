package com.zendeno.core.storage.buffer;

import com.zendeno.core.engine.AbstractHeapAnalysis;

import java.io.File;
import java.io.IOException;

/**
 * A whole analysis file read through the block cache: sequential reads grow the cached block, so
 * a file walked from start to end is read in large blocks.
 */
class StreamingBuffer extends BufferedFileBuffer {

    StreamingBuffer(File file, AbstractHeapAnalysis snapshot) throws IOException {
        super(file, 0, file.length(), snapshot);
    }
}
