/*
 * A DataOutputStream that writes through a CountingOutputStream, so callers can read how many
 * bytes have been written.
 */
package com.zendeno.core.recording

import com.zendeno.core.util.io.CountingOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

class CountingDataOutputStream(output: OutputStream) : DataOutputStream(CountingOutputStream(output)) {
    /**
     * This cast holds because the superclass was constructed with the CountingOutputStream as out.
     */
    private val countingStream: CountingOutputStream = out as CountingOutputStream

    val bytesWritten: Long
        get() = countingStream.count

    val count: Long
        get() = countingStream.count
}
