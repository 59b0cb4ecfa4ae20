package com.zendeno.core.storage.buffer;

import com.zendeno.core.engine.AbstractHeapAnalysis;

import java.io.File;
import java.io.IOException;

/**
 * A whole analysis file mapped into memory, so that the many record files open at once do not
 * share the block cache's static block size.
 */
class StreamingBuffer extends MappedBuffer {

    StreamingBuffer(File file, AbstractHeapAnalysis snapshot) throws IOException {
        super(file, 0, file.length(), snapshot);
    }
}
