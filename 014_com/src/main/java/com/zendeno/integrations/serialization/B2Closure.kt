/*
 * Runnable that reads a stream to its end, appending each line to the optional list. This lets a
 * stream be drained on its own thread.
 */
package com.zendeno.integrations.serialization

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class B2Closure(private val stream: InputStream, private val lines: MutableList<String>?) : Runnable {
    override fun run() {
        try {
            // With a null list, lines are still read and then discarded.
            BufferedReader(InputStreamReader(stream)).forEachLine { lines?.add(it) }
        } catch (e: IOException) {
            // reading stops quietly when the stream fails
        }
    }
}
