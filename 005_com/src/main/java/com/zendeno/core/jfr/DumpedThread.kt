package com.zendeno.core.jfr

/** A thread in a thread dump. */
data class DumpedThread(
    val name: String,
    val javaThreadId: Long?,
    val state: String,
    val frames: MutableList<DumpedFrame> = mutableListOf()
)
