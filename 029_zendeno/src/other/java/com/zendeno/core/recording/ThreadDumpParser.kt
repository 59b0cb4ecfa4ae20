/*
 * Parses a text thread dump into thread snapshots with their stack frames. A quoted header line
 * with "tid=" sets a pending name and id, and the next non-blank line yields the state and starts
 * a thread. Later "at" lines add frames to that thread until a blank line resets everything.
 */
package com.zendeno.core.recording

private const val MISSING_END_MARKER = "__zendeno_end_not_found"
private const val THREAD_STATE_PREFIX = "java.lang.Thread.State: "
private const val FRAME_PREFIX = "at "

fun parse(text: String): List<ThreadSnapshot2> {
    val threads = ArrayList<ThreadSnapshot2>()
    var current: ThreadSnapshot2? = null
    var pendingName: String? = null
    var pendingId: Long? = null
    for (line in text.lineSequence()) {
        val trimmed = line.trim()
        if (trimmed.isBlank()) {
            current = null
            pendingName = null
            pendingId = null
            continue
        }
        if (pendingName != null) {
            // "java.lang.Thread.State: WAITING (on object monitor)" gives "WAITING"; a line
            // without the prefix is still consumed and gives "RUNNABLE".
            val state = if (trimmed.startsWith(THREAD_STATE_PREFIX)) trimmed.substring(THREAD_STATE_PREFIX.length).substringBefore(" ") else "RUNNABLE"
            current = ThreadSnapshot2(pendingName, pendingId, state)
            threads.add(current)
            pendingName = null
            pendingId = null
            continue
        }
        if (line.startsWith("\"")) {
            val nameAndRest = line.substring(1)
            // Splitting at the last quote and space keeps any quotes inside the name.
            val name = nameAndRest.substringBeforeLast("\" ", MISSING_END_MARKER)
            // Identity check: the marker instance itself comes back when the closing quote is missing
            if (name !== MISSING_END_MARKER) {
                // For "\"main\" #1 prio=5 tid=..." the name is "main" and rest is " #1 prio=5
                // tid=...", so the id becomes 1, and a non-numeric id gives null.
                val rest = line.substring(name.length + 2)
                if (rest.contains("tid=")) {
                    pendingName = name
                    pendingId = if (rest.startsWith(" #")) rest.substring(2).substringBefore(" ").toLongOrNull() else null
                }
            }
            continue
        }
        // Frames seen before a thread is started, or after a blank line, are ignored.
        if (trimmed.startsWith(FRAME_PREFIX) && current != null) {
            val frame = trimmed.substring(FRAME_PREFIX.length).substringBefore("(", MISSING_END_MARKER)
            if (frame != MISSING_END_MARKER) {
                // "java.lang.Object.wait" splits into the owner "java.lang.Object" and "wait", and
                // a frame without a dot is skipped.
                val owner = frame.substringBeforeLast(".", MISSING_END_MARKER)
                if (owner != MISSING_END_MARKER) {
                    val sourceName = frame.substring(owner.length + 1)
                    var lineNumber = 0
                    if (trimmed.endsWith(")")) {
                        val lineText = trimmed.substringAfterLast(":", MISSING_END_MARKER)
                        // "(Foo.java:42)" gives 42, while "(Native Method)", which has no colon,
                        // or a non-numeric line, leaves 0.
                        if (lineText != MISSING_END_MARKER) lineNumber = lineText.substring(0, lineText.length - 1).toIntOrNull() ?: 0
                    }
                    current.frames.add(StackFrame(owner, sourceName, lineNumber))
                }
            }
        }
    }
    return threads
}
