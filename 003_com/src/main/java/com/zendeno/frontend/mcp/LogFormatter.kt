/*
 * Formats each java.util.logging record as one line: a timestamp in the system time zone, the
 * localized level, the last dot-separated segment of the logger name in brackets, and the message.
 * The stack trace of any attached throwable follows on the next lines.
 */
package com.zendeno.frontend.mcp

import java.io.PrintWriter
import java.io.StringWriter
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class LogFormatter : Formatter() {
    private val timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).withZone(ZoneId.systemDefault())

    override fun format(record: LogRecord): String {
        val time = timeFormatter.format(record.instant)
        val level = record.level.localizedName
        // A name without dots is kept whole, and a null name becomes empty, which drops the
        // bracketed part.
        val loggerName = record.loggerName?.substringAfterLast('.') ?: ""
        val message = formatMessage(record)

        return buildString {
            append(time).append(' ').append(level).append(' ')
            if (loggerName.isNotEmpty()) {
                append('[').append(loggerName).append("] ")
            }
            append(message).append('\n')
            record.thrown?.let {
                val sw = StringWriter()
                it.printStackTrace(PrintWriter(sw))
                append(sw)
            }
        }
    }
}
