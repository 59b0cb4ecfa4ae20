/*
 * Base for in-memory probe event records. It stores the payload, call tree node, time, timestamp
 * and duration, and answers the ProbeEventRecord queries from them. Here it reports control object
 * id 0, priority 0, and no value descriptors or values; subclasses supply getKind and may override
 * valueAt. Stack frames come from StackFrames walking up from the stored node. write and
 * additionalData throw UnsupportedOperationException.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.ProbeEvent2
import com.zendeno.agent.probe.event.FrameContext
import com.zendeno.agent.probe.event.ProbeEventRecord
import com.zendeno.agent.probe.event.ValueDescriptor
import com.zendeno.agent.probe.structures.EventWriteContext
import com.zendeno.agent.util.collections.primitive.IdMap
import com.zendeno.api.agent.probe.ProbeEvent
import com.zendeno.core.heap2.CallTreeNode2
import java.io.DataOutput

abstract class BaseProbeEvent(
    private val payload: String,
    private val frame: CallTreeNode2?,
    private val time: Long,
    private val timestamp: Long,
    private val duration: Long
) : ProbeEventRecord {

    override fun getDuration(): Long {
        return duration
    }

    override fun getControlObjectId(): Int = 0

    open fun getPayload(): String {
        return payload
    }

    /**
     * Goes through getPayload, so a subclass that overrides getPayload also changes getData.
     */
    override fun getData(): Any? {
        return getPayload()
    }

    override fun getTimestamp(): Long {
        return timestamp
    }

    override fun isUntimed(): Boolean {
        return false
    }

    override fun getValueDescriptors(): Array<ValueDescriptor>? {
        return null
    }

    override fun valueAt(i: Int): Any? {
        return null
    }

    override fun getTime(): Long {
        return time
    }

    override fun getPriority(): Int {
        return 0
    }

    override fun getStackFrames(context: FrameContext?): List<Any> {
        return StackFrames.toFrames(frame)
    }

    override fun additionalData(os: Array<Any?>?): ProbeEvent {
        throw UnsupportedOperationException()
    }

    override fun write(
        output: DataOutput,
        buffer: ByteArray?,
        context: EventWriteContext?,
        usedDescriptors: IdMap<ProbeEvent2>
    ) {
        throw UnsupportedOperationException()
    }

    /**
     * Two events are equivalent when they have the same kind, the identical frame node, and equal
     * time, timestamp and payload. Duration and subclass fields such as message or tag are not
     * compared.
     */
    override fun isEquivalent(other: ProbeEventRecord): Boolean {
        if (this === other) return true
        if (other !is BaseProbeEvent) return false

        if (getKind() != other.getKind()) return false
        if (frame !== other.frame) return false
        if (time != other.time) return false
        if (timestamp != other.timestamp) return false
        if (payload != other.payload) return false

        return true
    }

    /**
     * Orders by timestamp only, with the Long difference mapped to -1, 0 or 1 instead of being
     * narrowed to Int. Passing an object that is not a BaseProbeEvent throws ClassCastException.
     */
    override fun compareTo(other: Any?): Int {
        val diff = this.timestamp - (other as BaseProbeEvent).timestamp
        return if (diff > 0) 1 else if (diff < 0) -1 else 0
    }

    /**
     * Reads the stored field directly, unlike getPayload, which subclasses may override.
     */
    fun getPayloadCopy(): String = payload

    fun getFrameTree(): CallTreeNode2? = frame
}
