/*
 * One thread's name, optional Java thread id, state and stack frames, which default to an empty
 * list.
 */
package com.zendeno.core.jfr2

data class DumpedThread(val name: String, val javaThreadId: Long?, val state: String, val frames: List<DumpedFrame> = ArrayList())
