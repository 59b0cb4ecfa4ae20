package com.zendeno.core.event

import com.zendeno.agent.io.DataReader
import com.zendeno.core.data.ProfilingData
import com.zendeno.core.recording.Config

/**
 * The data of the JFR event browser, answer to JFR_BROWSER_DATA: the event types of the recording
 * in their category tree, each with its count and kept events, the time range of the recording
 * in epoch nanoseconds, and the symbol table that names the methods of the events' stacks.
 * It is built from the parsed recording; nothing is read from a stream.
 */
class EventRecorder(
    val eventTree: TreeNode,
    val startTime: Long,
    val endTime: Long,
    val eventTypes: Collection<EventCollection>,
    val symbols: Config,
) : ProfilingData() {

    override fun read(dr: DataReader, protocolVersion: Int) {
    }

    override fun hasResult(): Boolean = true

    override fun isReadOnly(): Boolean = true
}
