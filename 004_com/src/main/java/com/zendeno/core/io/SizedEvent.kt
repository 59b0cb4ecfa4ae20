package com.zendeno.core.io

import com.zendeno.core.events.CallTree

/**
 * The weight is fixed when the event is created and never changes.
 */
public abstract class SizedEvent(
    payload: String,
    frameTree: CallTree?,
    startTime: Long,
    threadId: Long,
    duration: Long,
    private val weight: Int
) : ProbeEvent(payload, frameTree, startTime, threadId, duration) {

    public override fun getWeight(): Int {
        return weight
    }
}
