/*
 * Replays sampled stacks into a call tree. frames holds the current path: non-end callbacks push
 * onto it and flush pops from it. When a callback carries a positive arrayIndex, the samples
 * stored at that buffer offset are read, and each accepted sample is added to node and to every
 * node along the frame path.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.agent.util.collections.NodeStack
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.model.messages.ClassFilter

class StackSampleListener internal constructor(
    private val buffer: AbstractBuffer,
    private val filter: ClassFilter,
    private val classes: Long2ObjectMap<ClassRecord>,
    private val node: CallTreeNode2,
) : CallTreeLoader.RecordListener {

    val frames = NodeStack<FrameLocation>()

    override fun onSample(
        end: Boolean,
        methodId: Long,
        lineNumber: Short,
        nodeId: Long,
        depth: Int,
        arrayIndex: Int,
        flag: Int,
    ) {
        if (!end)
            frames.push(FrameLocation(methodId, lineNumber))
        if (arrayIndex > 0) {
            // arrayIndex is one-based, with 0 meaning none, and the offset is (arrayIndex - 1) *
            // 4, so 3 gives position 8. Each entry holds a count followed by that many records of
            // thread id, timestamp and event type.
            buffer.setPosition(((arrayIndex - 1).toLong() * 4))
            val count = buffer.readInt()
            for (i in 0 until count) {
                val threadId = buffer.readLong()
                val timestamp = buffer.readLong()
                val eventType = buffer.readInt()
                if (filter.accepts(threadId, classes)) {
                    var current: CallTreeNode2 = node
                    current.addValueAndCount(timestamp, eventType)
                    for (frame in frames) {
                        current = current.getOrAppend(frame, CallTreeNode2.FACTORY)
                        current.addValueAndCount(timestamp, eventType)
                    }
                }
            }
        }
    }

    override fun flush() {
        if (!frames.isEmpty()) {
            frames.pop()
        }
    }
}
