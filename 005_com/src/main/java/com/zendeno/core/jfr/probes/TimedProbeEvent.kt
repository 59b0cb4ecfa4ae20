package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.ProbeDescriptor
import com.zendeno.agent.probe.event.EventKey
import com.zendeno.agent.probe.event.EventListener2
import com.zendeno.agent.probe.structures.EventStructure
import com.zendeno.agent.util.collections.store.ProbeMap
import com.zendeno.api.agent.probe.ProbeEvent
import com.zendeno.core.model.CallTreeNode2
import java.io.DataOutput

/**
 * Basic probe event made from a time range
 */
abstract class TimedProbeEvent(
    val name: String,
    val stack: CallTreeNode2?,
    override val threadId: Long,
    override val startTime: Long,
    override val duration: Long
) : EventListener2 {
    /**
     * Fixed placeholders: these events carry no control object, no flag and, unless a subclass
     * overrides size, zero bytes.
     */
    override fun getControlObjectId() = 0
    override val size: Int get() = 0
    override fun isFlagged() = false

    override fun getKeys(): Array<EventKey>? = null
    override fun getLabel() = name
    override fun getColumnValue(index: Int): Any? = null

    /**
     * Payload export and extra data are not supported for these events; calling either always
     * throws.
     */
    override fun additionalData(os: Array<Any?>?): ProbeEvent =
        throw UnsupportedOperationException()

    override fun writePayload(output: DataOutput, bytes: ByteArray?, structure: EventStructure?, probes: ProbeMap<ProbeDescriptor>) =
        throw UnsupportedOperationException()

    /**
     * Stacks are compared by reference, so two events with equal but separately built stack nodes
     * are not the same event.
     */
    override fun isSameEvent(other: EventListener2): Boolean {
        if (this === other) return true
        if (other !is TimedProbeEvent) return false

        if (getTypeId() != other.getTypeId()) return false
        if (stack !== other.stack) return false
        if (threadId != other.threadId) return false
        if (startTime != other.startTime) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Orders by start time only; the sign is taken from the long difference so large gaps are not
     * truncated to Int. A null or non-TimedProbeEvent argument throws.
     */
    override fun compareTo(other: Any?): Int {
        val l: Long = startTime - (other!! as TimedProbeEvent).startTime
        return if (l > 0L) 1 else if (l < 0L) -1 else 0
    }
}
