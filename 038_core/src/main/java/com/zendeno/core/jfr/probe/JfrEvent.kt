/*
 * Base for events built from JFR data and served through ProbeEventSource. Payload, times, thread
 * and stack are fixed when the event is built. Events are never sampled and report size 0.
 * Subclasses override getKind and may add a control object and extra values. Stacks become call
 * sites only when asked, through callSites. Events are ordered by timestamp and matched by kind,
 * stack identity, times and payload.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.event.EventQuery
import com.zendeno.agent.probe.event.ProbeEventSource
import com.zendeno.agent.probe.structures.ProbeStructure
import com.zendeno.agent.probe.recording.ProbeStore
import com.zendeno.core.model.CallTreeNode2 as CallTree
import java.io.DataOutput

internal abstract class JfrEvent(private val payload: String,
    private val stack: CallTree?,
    private val startTime: Long,
    private val timestamp: Long,
    private val threadId: Long = 0
) : ProbeEventSource {
    override fun getThreadId() = threadId

    override fun getControlObjectId(): Int {
        return 0
    }

    override fun getValue() = payload

    override fun getTimestamp() = timestamp

    override fun getStartTime() = startTime

    override fun isSampled() = false

    override fun getLines() = null

    override fun valueAt(index: Int): Any? {
        return null
    }

    override fun getSize(): Int {
        return 0
    }

    fun getPayload(): String {
        return payload;
    }

    fun getStack(): CallTree? {
        return stack;
    }

    /**
     * Frames run from this event's node up to, but not including, the root.
     */
    override fun getStackFrames(query: EventQuery?): List<Any>? {
        return callSites(stack)
    }

    /**
     * These events cannot take extra data or be written out; both calls always throw
     * UnsupportedOperationException.
     */
    override fun additionalData(data: Array<out Any>?): Nothing {
        throw UnsupportedOperationException()
    }

    override fun writeTo(dos: DataOutput, bytes: ByteArray?, metaData: ProbeStructure?, usedDescriptors: ProbeStore): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * Thread id, control object id and extra values are not compared, so two events differing only
     * in those count as equal.
     */
    override fun equalsEvent(other: ProbeEventSource): Boolean {
        if (this === other) return true
        if (other !is JfrEvent) return false

        if ( getKind() != other.getKind() ) return false
        // stacks are compared by identity
        if ( stack !== other.stack ) return false
        if ( startTime != other.getStartTime() ) return false
        if ( timestamp != other.getTimestamp() ) return false
        if ( payload != other.getValue() ) return false

        return true
    }

    /**
     * Orders by timestamp only. Other must be a JfrEvent or the cast throws. Equal timestamps give
     * 0 even when equalsEvent would be false.
     */
    override fun compareTo(other: Any?): Int {
        val lhs = timestamp
        val rhs = (other as JfrEvent).timestamp
        return lhs.compareTo(rhs)
    }
}
