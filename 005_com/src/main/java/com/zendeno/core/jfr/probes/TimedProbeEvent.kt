/*
 * Base for probe events that span a start time and a duration on one thread, with an optional
 * stack. It answers the ProbeEventSource queries with fixed defaults: no lines, no values, size 0,
 * not sampled, and the name as the value. Kind and timestamp come from the type id and the start
 * time. Serialisation and additional data are unsupported and throw.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.event.EventQuery
import com.zendeno.agent.probe.event.ProbeEventSource
import com.zendeno.agent.probe.recording.ProbeStore
import com.zendeno.agent.probe.structures.ProbeStructure
import com.zendeno.core.jfr.probe.callSites
import com.zendeno.core.model.CallTreeNode2
import java.io.DataOutput

/**
 * Basic probe event made from a time range
 */
abstract class TimedProbeEvent(
    val name: String,
    val stack: CallTreeNode2?,
    private val threadId: Long,
    private val startTime: Long,
    val duration: Long
) : ProbeEventSource {
    abstract fun getTypeId(): Int
    override fun getKind() = getTypeId()
    override fun getThreadId() = threadId
    override fun getStartTime() = startTime
    override fun getTimestamp() = startTime

    override fun getControlObjectId() = 0
    override fun getSize(): Int = 0
    override fun isSampled() = false

    override fun getLines(): Array<String>? = null
    fun getLabel() = name
    override fun getValue() = name
    override fun valueAt(index: Int): Any? = null
    /**
     * Stack frames come from applying callSites to the stack node, which may be null.
     */
    override fun getStackFrames(query: EventQuery?): List<Any>? = callSites(stack)

    override fun additionalData(os: Array<out Any>?): ProbeEventSource =
        throw UnsupportedOperationException()

    override fun writeTo(output: DataOutput, bytes: ByteArray?, structure: ProbeStructure?, probes: ProbeStore) =
        throw UnsupportedOperationException()

    /**
     * Two events are equal when type id, thread, start time and name match and the stack is the
     * same object; duration and size are not compared.
     */
    override fun equalsEvent(other: ProbeEventSource): Boolean {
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
     * Orders events by start time; a null argument, or one that is not a TimedProbeEvent, throws.
     */
    override fun compareTo(other: Any?): Int {
        val l: Long = startTime - (other!! as TimedProbeEvent).startTime
        return if (l > 0L) 1 else if (l < 0L) -1 else 0
    }
}
