/*
 * Tallies events into four slots, with counts in slots 0–1 and throughput sums in slots 2–3.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.event.ProbeEvent

object EventCounter {

    const val PRIMARY_EVENT_ID = 10

    const val SECONDARY_EVENT_ID = 11

    @JvmStatic
    fun countEvent(event: ProbeEvent, target: IntArray) {
        // Type 11 uses offset 0; every other type uses offset 1.
        val offset = if (event.getType() == SECONDARY_EVENT_ID) 0 else 1
        target[0 + offset]++
        target[2 + offset] += event.getThroughput().toInt()
    }
}
