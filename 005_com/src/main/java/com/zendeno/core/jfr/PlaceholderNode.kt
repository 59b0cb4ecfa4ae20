/*
 * A MonitorEntry that gives fixed answers: it is never collapsed or unknown, has no children, and
 * takes its parents from the call sites of its frames. Both elapsedSince and getDuration return
 * the value passed in, and writeTo always throws, so instances cannot be written out.
 */
package com.zendeno.core.jfr

import com.zendeno.core.jfr.probe.callSites
import com.zendeno.core.model.CallTree
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.EventKind
import com.zendeno.core.model.MonitorEntry
import com.zendeno.core.model.ObjectLocation
import java.io.DataOutput

class PlaceholderNode(eventKind: EventKind, timestamp: Long  , private val startTime: Long, blockerClassId: Long, private val value: Long, waitingThreadId: Long, lockOwnerThreadId: Long, private val frames: CallTreeNode2?) : MonitorEntry(eventKind,
    timestamp, blockerClassId, waitingThreadId, lockOwnerThreadId) {
    override fun isCollapsed(): Boolean {
        return false
    }

    override fun writeTo(p1: DataOutput): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getChildren(ctx: CallTree): List<ObjectLocation> {
        return emptyList()
    }

    override fun getParents(ctx: CallTree): List<ObjectLocation> {
        return callSites(frames)
    }

    /**
     * The offset is ignored; the result is always value.
     */
    override fun elapsedSince(offset: Long): Long {
        return value
    }

    override fun getDuration(): Long {
        return value
    }

    override fun isUnknown(): Boolean {
        return false
    }

    /**
     * Returns the startTime constructor argument.
     */
    override fun getCount(): Long {
        return startTime
    }

    override fun getCountValue(): Int {
        return 0
    }
}
