/*
 * Parses a text thread dump line by line into DumpedThread entries with their frames. A line
 * starting with a quote that holds a name and "tid=" sets a pending name and id. The next
 * non-blank line creates the thread, with the state taken from it or RUNNABLE. Later "at" lines
 * add frames to that thread, and a blank line ends it.
 */
package com.zendeno.core.jfr

private const val THREAD_STATE_PREFIX = "java.lang.Thread.State: "
private const val FRAME_PREFIX = "at "
private const val END_MARKER = "__zendeno_end_not_found"

fun parse(text: String): List<DumpedThread> {
    val result = mutableListOf<DumpedThread>()
    var currentThread: DumpedThread? = null
    var currentThreadName: String? = null
    var currentThreadId: Long? = null
    for (line in text.lineSequence()) {
        val trimmedLine = line.trim()
        if (trimmedLine.isBlank()) {
            currentThread = null
            currentThreadName = null
            currentThreadId = null
        } else if (currentThreadName != null) {
            // For "java.lang.Thread.State: WAITING (on object monitor)" the state is WAITING; any
            // other line gives RUNNABLE and is used up here, not read as a frame.
            val state = if (trimmedLine.startsWith(THREAD_STATE_PREFIX))
                trimmedLine.substring(THREAD_STATE_PREFIX.length).substringBefore(" ")
            else
                "RUNNABLE"
            val thread = DumpedThread(currentThreadName, currentThreadId, state)
            result.add(thread)
            currentThread = thread
            currentThreadName = null
            currentThreadId = null
        } else if (line.startsWith("\"")) {
            val subLine = line.substring(1)
            // For "\"main\" #1 prio=5 ... tid=0x1" the name is main, cut at the last quote-space
            // so quotes inside names stay; nextLine then starts after the closing quote as " #1
            // prio=5 ...", giving id 1.
            val threadName = subLine.substringBeforeLast("\" ", END_MARKER)
            if (threadName !== END_MARKER) {
                val nextLine = line.substring(threadName.length + 2)
                if (nextLine.contains("tid=")) {
                    currentThreadName = threadName
                    currentThreadId = if (nextLine.startsWith(" #")) {
                        nextLine.substring(2).substringBefore(" ").toLongOrNull()
                    } else {
                        null
                    }
                }
            }
        } else if (trimmedLine.startsWith(FRAME_PREFIX) && currentThread != null) {
            val frameString = trimmedLine.substring(FRAME_PREFIX.length)
            val methodWithClass = frameString.substringBefore("(", END_MARKER)
            if (methodWithClass != END_MARKER) {
                // "java.lang.Thread.run" splits at its last dot into class java.lang.Thread and
                // method run.
                val className = methodWithClass.substringBeforeLast(".", END_MARKER)
                if (className != END_MARKER) {
                    val methodName = methodWithClass.substring(className.length + 1)
                    var lineNumber = 0
                    if (trimmedLine.endsWith(")")) {
                        // "(Foo.java:42)" yields 42 after dropping the closing parenthesis;
                        // "(Native Method)" has no colon and a non-numeric part gives null, both
                        // leaving 0.
                        val linePart = trimmedLine.substringAfterLast(":", END_MARKER)
                        if (linePart != END_MARKER) {
                            lineNumber = linePart.substring(0, linePart.length - 1).toIntOrNull() ?: 0
                        }
                    }
                    currentThread!!.frames.add(DumpedFrame(className, methodName, lineNumber))
                }
            }
        }
    }
    return result
}
