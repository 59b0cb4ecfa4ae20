package com.zendeno.core.snapshot

private const val threadStatePrefix = "java.lang.Thread.State: "

private const val framePrefix = "at "

private const val endNotFound = "__zendeno_end_not_found"

/**
 * Parses thread dump text into a list of [ThreadInfo].
 *
 * A thread header line looks like:
 *
 * ```
 * "main" #1 prio=5 os_prio=31 tid=0x00000001 nid=0x... runnable
 *    java.lang.Thread.State: RUNNABLE
 *         at com.example.Main.method(Main.java:42)
 * ```
 *
 * The thread is recorded as soon as the line after its header is seen. The stack frames
 * that follow are added to it until a blank line ends the section.
 */
fun parseThreadDump(text: String): List<ThreadInfo> {
    val out = mutableListOf<ThreadInfo>()
    var current: ThreadInfo? = null
    var pendingName: String? = null
    var pendingNative: Long? = null

    for (rawLine in text.lineSequence()) {
        val line = rawLine.trim()
        if (line.isEmpty()) {
            // Blank line marks the end of the current section; reset.
            current = null
            pendingName = null
            pendingNative = null
            continue
        }

        // The line after a header gives the thread state; RUNNABLE if it is not a state line.
        if (pendingName != null) {
            // Only the first word after the prefix is kept: "WAITING (on object monitor)" becomes
            // "WAITING".
            val stateRaw = if (line.startsWith(threadStatePrefix)) line.substring(threadStatePrefix.length).substringBefore(" ") else "RUNNABLE"
            val info = ThreadInfo(nativeName = pendingName, nativeId = pendingNative, threadState = stateRaw)
            out += info
            current = info
            pendingName = null
            pendingNative = null
            continue
        }

        if (rawLine.startsWith("\"")) {
            // Thread header line: "name" [daemon] #number [prio=N ...]
            val name = rawLine.substring(1).substringBeforeLast("\" ", endNotFound)
            // Identity check is deliberate: substringBeforeLast returns the very sentinel object
            // only when no `" ` follows, so a thread literally named like the sentinel still
            // parses.
            if (name !== endNotFound) {
                // Skips the opening quote plus the name plus the closing quote, leaving the text
                // from the space after the name, e.g. " #1 prio=5 ... tid=0x...".
                val rest = rawLine.substring(name.length + 2)
                // Only header lines carrying `tid=` start a thread.
                if (rest.contains("tid=")) {
                    pendingName = name
                    // Number after `#`: " #1 prio=5 ..." → "1 prio=..." → before space.
                    when {
                        // A non-numeric value after `#` gives a null id rather than failing the
                        // thread.
                        rest.startsWith(" #") -> pendingNative = rest.substring(2).substringBefore(" ").toLongOrNull()
                        else -> pendingNative = null
                    }
                }
            }
        } else if (line.startsWith(framePrefix) && current != null) {
            // Stack frame: at owner.method(source:line)
            val frameContent = line.substring(framePrefix.length)
            val methodRef = frameContent.substringBefore("(", endNotFound)
            if (methodRef != endNotFound) {
                val owner = methodRef.substringBeforeLast(".", endNotFound)
                // A method reference with no dot has no owner and the frame is dropped.
                if (owner != endNotFound) {
                    val method = methodRef.substring(owner.length + 1)
                    var lineNum = 0
                    // Extract line number from `(source:line)` or `(Unknown Source)`.
                    if (line.endsWith(")")) {
                        // A frame such as "at a.B.c(Unknown Source)" has no colon and keeps line
                        // 0.
                        val inner = line.substringAfterLast(":", endNotFound)
                        if (inner != endNotFound) {
                            // Drops the closing parenthesis: "Main.java:42)" gives "42)", then 42;
                            // anything non-numeric gives 0.
                            lineNum = inner.substring(0, inner.length - 1).toIntOrNull() ?: 0
                        }
                    }
                    // Frames before the first header, or after a blank line, are ignored because
                    // current is null.
                    current.frames.add(StackFrame(owner, method, lineNum))
                }
            }
        }
    }

    return out
}
