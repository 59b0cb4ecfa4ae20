/*
 * Turns text written to a print stream into INFO records on the logger named "stderr", one record
 * per line, while the underlying stream discards every byte. Partial lines wait in a shared buffer
 * until a newline arrives. Every override that touches the buffer is synchronized, so writes from
 * several threads do not interleave inside a line.
 */
package com.zendeno.frontend.mcp

import java.io.PrintStream
import java.util.logging.Logger

internal class LoggingPrintStream : PrintStream(nullOutputStream()) {
    private val buffer = StringBuilder()
    private val logger = Logger.getLogger("stderr")

    /**
     * Each newline logs the buffer plus the text before it and then clears the buffer, and the
     * text after the last newline stays buffered; for example, buffer "ab" with s "c\nd" logs
     * "abc" and leaves "d".
     */
    private fun appendLog(s: String) {
        var start = 0
        while (true) {
            val end = s.indexOf('\n', start)
            if (end == -1) break
            logger.info((buffer.append(s, start, end)).toString())
            buffer.setLength(0)
            start = end + 1
        }
        buffer.append(s, start, s.length)
    }

    @Synchronized
    override fun print(s: String?) {
        // A null string is written as the text null, as PrintStream does.
        appendLog(s ?: "null")
    }

    @Synchronized
    override fun println(s: String?) {
        appendLog(s ?: "null")
        // The line is always ended here, so the buffered remainder is logged even when it is
        // empty.
        logger.info(buffer.toString())
        buffer.setLength(0)
    }

    @Synchronized
    override fun write(b: Int) {
        if (b == '\n'.code) {
            logger.info(buffer.toString())
            buffer.setLength(0)
        } else {
            buffer.append(b.toChar())
        }
    }

    @Synchronized
    override fun write(buf: ByteArray, off: Int, len: Int) {
        var start = off
        val end = off + len
        for (i in off..<end) {
            if (buf[i] == '\n'.code.toByte()) {
                // Each segment is decoded with the platform default charset before it is appended.
                if (i > start) buffer.append(String(buf, start, i - start))
                logger.info(buffer.toString())
                buffer.setLength(0)
                start = i + 1
            }
        }
        if (start < end) buffer.append(String(buf, start, end - start))
    }
}
