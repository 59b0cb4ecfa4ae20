/*
 * Fills four telemetry slots per second: slots 0 and 1 count events by kind, and slots 2 and 3 sum
 * their weights.
 */
package com.zendeno.core.io

import com.zendeno.core.recording.CommandDispatcher

public class ThroughputAggregator(
    snapshot: CommandDispatcher,
    events: List<SizedEvent>,
    type: EventCategory
) : EventAggregator<SizedEvent>(snapshot, events, type) {

    protected override fun accumulate(event: SizedEvent, intArray: IntArray) {
        // Kind 11 maps to index 0, and any other kind, including FileEvent's 10, maps to index 1.
        val kindIndex = if (event.getKind() == 11) 0 else 1
        val slot = kindIndex
        intArray[slot] = intArray[slot] + 1
        intArray[2 + kindIndex] += event.getWeight()
    }
}
