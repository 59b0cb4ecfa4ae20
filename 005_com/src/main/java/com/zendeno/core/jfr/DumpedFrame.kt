package com.zendeno.core.jfr

/** A frame in a thread dump. */
data class DumpedFrame(
    val className: String,
    val methodName: String,
    val lineNumber: Int
)
