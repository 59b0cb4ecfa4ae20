package com.zendeno.core.jfr

import com.zendeno.core.jfr.probes.StackFrames
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.EventKind
import com.zendeno.core.model.MonitorEntry
import com.zendeno.core.model.NodeContext
import com.zendeno.core.model.ObjectLocation
import java.io.DataOutput

/**
 * Leaf entry that stands in for a monitor event: it has no children, no depth and fixed values,
 * and it reports itself as incomplete.
 */
class PlaceholderNode(eventKind: EventKind, timestamp: Long  , private val startTime: Long, blockerClassId: Long, private val value: Long, waitingThreadId: Long, lockOwnerThreadId: Long, private val frames: CallTreeNode2?) : MonitorEntry(eventKind,
    timestamp, blockerClassId, waitingThreadId, lockOwnerThreadId) {
    override fun hasChildren(): Boolean {
        return false
    }

    /**
     * Serialization always throws, so this node must not reach a DataOutput writer.
     */
    override fun writeTo(p1: DataOutput): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getChildNodes(ctx: NodeContext): List<ObjectLocation> {
        return emptyList()
    }

    override fun getFrames(ctx: NodeContext): List<ObjectLocation> {
        return StackFrames.toFrames(frames)
    }

    /**
     * offset is ignored; the same value is returned for every position.
     */
    override fun getValueAt(offset: Long): Long {
        return value
    }

    override fun getValue(): Long {
        return value
    }

    override fun isComplete(): Boolean {
        return false
    }

    /**
     * The start time serves as the monitor id, so two placeholders with equal start times share an
     * id.
     */
    override fun getMonitorId(): Long {
        return startTime
    }

    override fun getDepth(): Int {
        return 0
    }
}
