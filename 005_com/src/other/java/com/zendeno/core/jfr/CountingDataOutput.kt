/*
 * DataOutputStream whose bytesWritten reports bytes counted by its wrapped CountingOutputStream,
 * read by ThreadResult as tree offsets.
 */
package com.zendeno.core.jfr

import com.zendeno.core.util.io.CountingOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

class CountingDataOutput(output: OutputStream) : DataOutputStream(CountingOutputStream(output)) {

    private val counter = out as CountingOutputStream

    val bytesWritten: Long
        get() = counter.bytesWritten

}
