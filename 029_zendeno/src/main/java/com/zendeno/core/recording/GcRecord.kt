package com.zendeno.core.recording

import com.zendeno.agent.gc.records.HeapSummary
import com.zendeno.agent.gc.records.MetaspaceSummary
import com.zendeno.agent.gc.records.PhasePause
import com.zendeno.core.heap2.GarbageCollection

/**
 * One garbage collection, filled in from the JFR events that carry its GC id.
 */
class GcRecord(id: Int) : GarbageCollection(id) {
    val id: Int
        get() = gcId

    /**
     * A record becomes complete with its jdk.GarbageCollection event; summary or phase events
     * alone leave it incomplete.
     */
    val isComplete: Boolean
        get() = isValid()

    fun recordGarbageCollection(startTime: Long, duration: Long, sumOfPauses: Long, longestPause: Long, name: String, cause: String) {
        startTimeMicros = startTime
        durationNanos = duration
        sumOfPausesNanos = sumOfPauses
        longestPauseNanos = longestPause
        this.name = name
        this.cause = cause
    }

    fun setHeapSummary(afterGc: Boolean, used: Long, committed: Long, reserved: Long) {
        setHeapSummary(HeapSummary(gcId, !afterGc, used, committed, reserved))
    }

    fun setMetaspaceSummary(
        afterGc: Boolean,
        committed: Long, used: Long, reserved: Long,
        dataCommitted: Long, dataUsed: Long, dataReserved: Long,
        classCommitted: Long, classUsed: Long, classReserved: Long
    ) {
        setMetaspaceSummary(MetaspaceSummary(gcId, !afterGc, committed, used, reserved,
            dataCommitted, dataUsed, dataReserved, classCommitted, classUsed, classReserved))
    }

    fun addPhaseTime(pause: PhasePause) {
        addPhasePause(pause)
    }

    /**
     * The type is the JVM's reference type name, such as "Soft reference"; other types are not
     * kept.
     */
    fun addReferenceStatistic(type: String, count: Long) {
        when (type) {
            "Soft reference" -> softRefs = count
            "Weak reference" -> weakRefs = count
            "Final reference" -> finalRefs = count
            "Phantom reference" -> phantomRefs = count
        }
    }
}
