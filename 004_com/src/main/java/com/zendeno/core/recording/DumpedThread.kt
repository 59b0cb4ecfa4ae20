/*
 * Thread dump entry; javaThreadId may be null, and frames can be appended.
 */
package com.zendeno.core.recording

data class DumpedThread(
    val name: String,
    val javaThreadId: Long?,
    val state: String,
    val frames: MutableList<DumpedFrame> = ArrayList()
)
