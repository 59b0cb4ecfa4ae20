/*
 * One parsed stack frame; lineNumber is 0 when the parser found no line number.
 */
package com.zendeno.core.recording

data class DumpedFrame(
    val className: String,
    val methodName: String,
    val lineNumber: Int
)
