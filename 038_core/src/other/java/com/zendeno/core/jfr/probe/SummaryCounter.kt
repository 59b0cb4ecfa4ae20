/*
 * Counts class events and sums their sizes into a four-slot array, split by kind.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.jfr.Snapshot

internal class SummaryCounter(snapshot: Snapshot, events: List<ClassEventBase>, type: ProbeType) : JfrAggregator<ClassEventBase>(snapshot, events, type) {
    /**
     * Kind 11 adds 1 to slot 0 and its size to slot 2; any other kind uses slots 1 and 3.
     */
    override fun countEvent(event: ClassEventBase, intArray: IntArray) {
        val unloadForLock = when (event.kind) {
            11 -> 0
            else -> 1
        }
        ++intArray[0 + unloadForLock]
        intArray[2 + unloadForLock] += event.getSize()
    }
}
