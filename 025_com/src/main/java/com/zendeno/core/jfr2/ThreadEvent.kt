/*
 * Presents a profile event as a monitor entry with fixed values: never recursive or truncated, no
 * samples and no children. Its call path is taken from the attached call tree node through
 * CallTreeNodes.pathOf.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.jfr2.calltree.CallTreeNodes
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MonitorCallTreeInfo
import com.zendeno.core.model.MonitorEntryBase
import com.zendeno.core.model.EventKind
import java.io.DataOutput

class ThreadEvent(type: EventKind, startTime: Long, override val cpuTime: Long, endTime: Long,
                  override val waitTime: Long, minTime: Long, maxTime: Long,
                  private val callTree: CallTree?)
    : MonitorEntryBase(type, startTime, endTime, minTime, maxTime) {

    override val isRecursive: Boolean
        get() = false

    override val isTruncated: Boolean
        get() = false

    override val sampleCount: Int
        get() = 0

    override fun getChildren(monitorCallTreeInfo: MonitorCallTreeInfo): List<IdLineNumberPair> {
        return emptyList()
    }

    override fun getChildNodes(monitorCallTreeInfo: MonitorCallTreeInfo): List<IdLineNumberPair> {
        return CallTreeNodes.pathOf(callTree)
    }

    /**
     * The requested time is ignored, and the full wait time is returned.
     */
    override fun getWaitTimeFor(time: Long) = waitTime

    /**
     * Writing is unsupported and always throws, so these entries cannot be serialized through
     * write.
     */
    override fun write(dataOut: DataOutput): Nothing =
            throw UnsupportedOperationException()

}
