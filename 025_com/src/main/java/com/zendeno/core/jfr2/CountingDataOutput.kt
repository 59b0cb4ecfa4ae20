package com.zendeno.core.jfr2

import com.zendeno.core.util.io.CountingOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

/**
 * Wraps the target in a CountingOutputStream so bytesWritten reports everything written through
 * this stream.
 */
class CountingDataOutput(output: OutputStream) : DataOutputStream(CountingOutputStream(output)) {
    // The wrapped stream passed to the super constructor, kept to read its byte count
    private val counter: CountingOutputStream = out as CountingOutputStream

    val bytesWritten: Long
        get() = counter.getCount()
}
