/*
 * A data stream that writes through a chunk stream and exposes the byte count that stream keeps.
 */
package com.zendeno.core.recording

import com.zendeno.agent.io.ChunkOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

class CountingDataOutputStream(output: OutputStream) : DataOutputStream(ChunkOutputStream(output)) {
    /**
     * The cast holds because the constructor always passes a ChunkOutputStream as the wrapped
     * stream.
     */
    private val counter = out as ChunkOutputStream
    val count: Long get() = counter.byteCount
}
