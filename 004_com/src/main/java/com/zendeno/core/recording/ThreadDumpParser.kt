/*
 * Parses the text of a Java thread dump into DumpedThread records and their frames, reading it
 * line by line as a small state machine. A header line that starts with a quote and contains
 * "tid=" sets a pending name and an optional numeric id. The next non-blank line gives the state
 * and creates the thread. The "at " lines after it add frames, and a blank line ends the current
 * thread.
 */
@file:JvmName("ThreadDumpParser")

package com.zendeno.core.recording

/**
 * A sentinel passed as the default to substringBefore and substringAfter calls; comparing against
 * it shows that a delimiter was missing.
 */
private const val notFoundMarker = "__zendeno_end_not_found"
private const val threadStatePrefix = "java.lang.Thread.State: "
private const val framePrefix = "at "

internal fun parseThreadDump(text: String): List<DumpedThread> {
    val threads = mutableListOf<DumpedThread>()
    var currentThread: DumpedThread? = null
    var pendingName: String? = null
    var pendingId: Long? = null

    for (rawLine in text.lineSequence()) {
        val line = rawLine.trim()
        if (line.isBlank()) {
            currentThread = null
            pendingName = null
            pendingId = null
            continue
        }

        if (pendingName != null) {
            // Any line after a header is used as the state line. If it lacks the prefix, the
            // thread still gets the state RUNNABLE and that line is consumed rather than parsed as
            // a frame.
            val state = if (line.startsWith(threadStatePrefix)) {
                line.substring(threadStatePrefix.length).substringBefore(" ")
            } else {
                "RUNNABLE"
            }
            currentThread = DumpedThread(pendingName, pendingId, state)
            threads.add(currentThread)
            pendingName = null
            pendingId = null
            continue
        }

        // This test uses rawLine, not the trimmed line, so a header counts only if its quote is in
        // the first column.
        if (rawLine.startsWith("\"")) {
            val withoutQuote = rawLine.substring(1)
            // The name is everything up to the last quote followed by a space, so names that
            // contain quotes still parse. For example, "main" #1 prio=5 tid=0x1 gives main.
            val name = withoutQuote.substringBeforeLast("\" ", notFoundMarker)
            // The identity check works because substringBeforeLast returns the very default
            // instance it was given.
            if (name === notFoundMarker) {
                continue
            }

            // Adding 2 skips the opening and closing quotes, so the suffix starts at the space, as
            // in " #1 prio=5 ...".
            val suffix = rawLine.substring(name.length + 2)
            if (!suffix.contains("tid=")) {
                continue
            }

            pendingName = name
            if (suffix.startsWith(" #")) {
                // For example, a suffix of " #12 daemon" gives the id 12; a non-numeric token
                // gives null.
                pendingId = suffix.substring(2).substringBefore(" ").toLongOrNull()
            } else {
                pendingId = null
            }
            continue
        }

        // Frames that appear before any thread is created, or after a blank line, are dropped.
        if (!line.startsWith(framePrefix) || currentThread == null) {
            continue
        }

        val body = line.substring(framePrefix.length)
        val methodPart = body.substringBefore("(", notFoundMarker)
        if (methodPart == notFoundMarker) {
            continue
        }

        val frameClass = methodPart.substringBeforeLast(".", notFoundMarker)
        if (frameClass == notFoundMarker) {
            continue
        }

        // Adding 1 skips the dot. For example, java.lang.Thread.run gives the class
        // java.lang.Thread and the method run.
        val frameMethod = methodPart.substring(frameClass.length + 1)
        var lineNumber = 0
        if (line.endsWith(")")) {
            val file = line.substringAfterLast(":", notFoundMarker)
            if (file != notFoundMarker) {
                // This drops the closing parenthesis. "Thread.java:829)" becomes 829, and "(Native
                // Method)" has no colon, so the line number stays 0.
                lineNumber = file.substring(0, file.length - 1).toIntOrNull() ?: 0
            }
        }

        currentThread.frames.add(DumpedFrame(frameClass, frameMethod, lineNumber))
    }

    return threads
}
