/*
 * Records a thread's reported states as series of start time, state and duration, then at capture
 * turns them into a short list of (slot, state) changes over 10 ms slots from startNanos to the
 * end. Those slots and states fill the thread's ThreadRecord, and the four call trees from
 * AbstractSampler are written by ThreadResult. releaseSeries propagates values up the same four
 * trees.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.util.collections.primitive.StateSeries
import com.zendeno.core.jfr.util.SampleSlots
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.ThreadStatus2
import com.zendeno.core.util.collections.primitive.SampleCounterImpl
import org.openjdk.jmc.common.IMCThread

/** Length of a sample slot. */
private const val SAMPLE_PERIOD_NANOS: Int = 10_000_000

/**
 * A sampler for a thread that records its states and derives the state changes per sample slot.
 */
open class ThreadSampleRecorder(thread: IMCThread) : AbstractSampler(thread) {

    /**
     * timeline, durations and states line up by index: entry i of each describes one recorded
     * state.
     */
    private var timeline: SampleCounterImpl = SampleCounterImpl()
    private var durations: SampleCounterImpl = SampleCounterImpl()
    private var states: StateSeries = StateSeries()

    var startNanos: Long = 0

    /**
     * -1 means no end is known; computeStates then takes the end from the last event and recording
     * times.
     */
    var endNanos: Long = -1

    open fun capture(out: CountingDataOutput, lastEventNanos: Long, lastRecordingNanos: Long): ThreadResult {
        val threadGroup = thread().threadGroup

        val stateList = computeStates(lastEventNanos, lastRecordingNanos)

        val sampleSlots = IntArray(stateList.size)
        val sampleStates = ByteArray(stateList.size)
        for ((index, pair) in stateList.withIndex()) {
            sampleSlots[index] = pair.first
            sampleStates[index] = pair.second
        }

        val sampleRecord = ThreadRecord(
            threadId(),
            thread().threadName,
            if (threadGroup == null) "<unknown>" else threadGroup.name,
            "",
            startNanos / 1000,
            if (endNanos == -1L) -1 else endNanos / 1000,
            0,
            sampleStates,
            sampleSlots,
            false
        )

        return ThreadResult(out, sampleRecord, runningTree(), sleepingTree(), blockingTree(), netIoTree())
    }

    private fun computeStates(lastEventNanos: Long, lastRecordingNanos: Long): MutableList<Pair<Int, Byte>> {
        // Example: startNanos 25,000,000 gives first slot 2; an end of 41,000,000 gives 4 rounded
        // up to last slot 5.
        val realEnd = if (endNanos == -1L) lastRecordingNanos - lastEventNanos else endNanos
        val firstSample = (startNanos / SAMPLE_PERIOD_NANOS).toInt()
        val lastSample = (realEnd / SAMPLE_PERIOD_NANOS + if (realEnd % SAMPLE_PERIOD_NANOS > 0) 1 else 0).toInt()
        val stateList = ArrayList<Pair<Int, Byte>>()
        val runnable = ThreadStatus2.RUNNABLE.id.toByte()
        // With no recorded states the whole span is one RUNNABLE entry at the first slot.
        if (timeline.isEmpty()) {
            stateList.add(firstSample to runnable)
        } else {
            SampleSlots.fill(timeline.values(), states.values(), durations.values(), 0, timeline.count())
            var timelineIndex = 0
            var sample = firstSample
            while (sample <= lastSample) {
                val timeInSample = sample.toLong() * SAMPLE_PERIOD_NANOS
                // Skip all recorded states before the current sample; only states that span the current
                // sample or start in the current sample are taken into account.
                while (timelineIndex < timeline.count() && timeline.valueAt(timelineIndex) + durations.valueAt(timelineIndex) < timeInSample) {
                    timelineIndex++
                }
                // A slot takes the state at timelineIndex if it began before the slot and lasts
                // into it, or begins inside it, and otherwise RUNNABLE. Example: a state at 23 ms
                // lasting 5 ms marks slot 2, while slot 3 (30 ms) skips it since 28 is below 30.
                val currentState = if (timelineIndex >= timeline.count() || (!(timeline.valueAt(timelineIndex) < timeInSample && timeline.valueAt(timelineIndex) + durations.valueAt(timelineIndex) >= timeInSample)
                            && !(timeline.valueAt(timelineIndex) >= timeInSample && timeline.valueAt(timelineIndex) < timeInSample + SAMPLE_PERIOD_NANOS))
                ) runnable else states.stateAt(timelineIndex)
                // Do not add entry if the state wasn't changed.
                val lastInList = stateList.lastOrNull()
                var nextSample = 0
                // Only changes are listed, and a change to RUNNABLE is left out at the last slot
                // and at the slot holding endNanos.
                if (lastInList == null || lastInList.second != currentState) {
                    // Do not add a RUNNABLE entry for the last sample or the end sample.
                    if (currentState != runnable || (sample != lastSample && (endNanos == -1L || sample != (endNanos / SAMPLE_PERIOD_NANOS).toInt())))
                        stateList.add(sample to currentState)
                } else if (timelineIndex < timeline.count()) {
                    // On a repeated state the loop jumps ahead: while RUNNABLE, to the slot before
                    // the next recorded state starts; otherwise to the slot before the current
                    // state ends.
                    if (currentState == runnable)
                        nextSample = (timeline.valueAt(timelineIndex) / SAMPLE_PERIOD_NANOS).toInt() - 1
                    else
                        nextSample = ((timeline.valueAt(timelineIndex) + durations.valueAt(timelineIndex)) / SAMPLE_PERIOD_NANOS).toInt() - 1
                }
                // nextSample is 0 unless a jump was computed, so the loop always moves forward by
                // at least one slot.
                sample = nextSample.coerceAtLeast(sample + 1)
            }
        }
        return stateList
    }

    override fun recordState(threadStatus: ThreadStatus2, sampleTime: Long, duration: Long) {
        // Negative times are dropped before any series is touched, so all three stay the same
        // length.
        if (sampleTime > -1) {
            timeline.add(sampleTime)
            states.add(threadStatus.id.toByte())
            durations.add(duration)
        }
    }

    /** Propagates values up the call trees. */
    fun releaseSeries() {
        JfrSupport.propagateValues(runningTree() as CallTreeNode2)
        JfrSupport.propagateValues(sleepingTree() as CallTreeNode2)
        JfrSupport.propagateValues(blockingTree() as CallTreeNode2)
        JfrSupport.propagateValues(netIoTree() as CallTreeNode2)
    }

}
