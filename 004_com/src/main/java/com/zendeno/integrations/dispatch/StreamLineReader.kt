package com.zendeno.integrations.dispatch

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads the lines from the given [stream], adding each line to [lines] if a list is given.
 */
internal class StreamLineReader(private val stream: InputStream, private val lines: MutableList<String>?) : Runnable {
    override fun run() {
        try {
            // Draining to the end stops the process from blocking on a full pipe even when lines
            // is null. The platform default charset is used.
            BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                lines?.add(line)
            }
        } catch (e: IOException) {
            // reading stops on I/O errors
        }
    }
}
