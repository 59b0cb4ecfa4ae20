/*
 * Gives uniform access to the thread, stack trace, start, end and duration of parsed events, whose
 * field sets differ by event type. fromFields scans the field list once and records the index of
 * each recognised field, with -1 meaning absent. It then picks the subclass that fits the fields
 * found. Subclasses read present values directly and derive missing ones from the others. Every
 * getter indexes into an event's value array, so events must have the same layout as the field
 * list used to build the instance.
 */
package com.zendeno.core.event

import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.LinearUnit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Either index is -1 when the event type has no such field.
 */
sealed class JfrEventTiming(private val threadIndex: Int, private val stacktraceIndex: Int) {

    fun hasThread(): Boolean = threadIndex > -1

    fun hasStackTrace(): Boolean = stacktraceIndex > -1

    open fun hasStartTime(): Boolean = true

    open fun hasEndTime(): Boolean = true

    /**
     * Returns null both when the field is absent and when this event holds null in it.
     */
    fun getThread(os: Array<out Any?>): IMCThread? =
        if (threadIndex == -1) null else os[threadIndex] as IMCThread?

    fun getStackTrace(os: Array<out Any?>): IMCStackTrace? =
        if (stacktraceIndex == -1) null else os[stacktraceIndex] as IMCStackTrace?

    abstract fun getStartTime(os: Array<out Any?>): IQuantity?

    abstract fun getEndTime(os: Array<out Any?>): IQuantity?

    open fun getDuration(os: Array<out Any?>): IQuantity = zeroDuration

    /**
     * Converts whatever unit the duration has to nanoseconds, so a 2 ms duration gives 2000000.
     */
    fun getDurationNanos(os: Array<out Any?>): Long =
        getDuration(os).longValueIn(UnitLookup.NANOSECOND)

    /**
     * Used when no time field exists: start and end are null and the duration is the shared zero.
     */
    private class NoTiming(threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun hasStartTime(): Boolean = false

        override fun hasEndTime(): Boolean = false

        override fun getStartTime(os: Array<out Any?>): IQuantity? = null

        override fun getEndTime(os: Array<out Any?>): IQuantity? = null

    }

    /**
     * Only the duration is readable here; start and end are always null.
     */
    private class DurationOnlyTiming(private val durationIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun hasStartTime(): Boolean = false

        override fun getStartTime(os: Array<out Any?>): IQuantity? = null

        override fun getEndTime(os: Array<out Any?>): IQuantity? = null

        /**
         * A null duration value falls back to zero seconds.
         */
        override fun getDuration(os: Array<out Any?>): IQuantity = os[durationIndex] as IQuantity? ?: zeroDuration

    }

    /**
     * A single timestamp serves as both start and end, and the duration stays zero from the base
     * class. fromFields also builds it from an end-time index when no start field exists.
     */
    private class InstantTiming(private val timeIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun hasEndTime(): Boolean = false

        /**
         * The same slot backs getEndTime, so both always return the same quantity.
         */
        override fun getStartTime(os: Array<out Any?>): IQuantity? = os[timeIndex] as IQuantity?

        override fun getEndTime(os: Array<out Any?>): IQuantity? = getStartTime(os)

    }

    /**
     * The duration is not stored but computed from the two timestamps.
     */
    private class StartAndEndTiming(private val startTimeIndex: Int, private val endTimeIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun getStartTime(os: Array<out Any?>): IQuantity? = os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<out Any?>): IQuantity? = os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<out Any?>): IQuantity {
            val start = getStartTime(os)
            val end = getEndTime(os)
            // For example, a start of 100 ns and an end of 350 ns give 250 ns; if either is null
            // the result is zero.
            return if (start == null || end == null) zeroDuration else end.subtract(start)!!
        }

    }

    /**
     * The start is derived by going back from the end by the duration. For example, an end at 1000
     * ms with a 200 ms duration gives a start of 800 ms.
     */
    private class EndAndDurationTiming(private val endTimeIndex: Int, private val durationIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        /**
         * A null end gives a null start; a null duration makes the start equal to the end.
         */
        override fun getStartTime(os: Array<out Any?>): IQuantity? = getEndTime(os)?.subtract(getDuration(os))

        override fun getEndTime(os: Array<out Any?>): IQuantity? = os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<out Any?>): IQuantity = os[durationIndex] as IQuantity? ?: zeroDuration

    }

    /**
     * The end is derived by going forward from the start by the duration.
     */
    private class StartAndDurationTiming(private val startTimeIndex: Int, private val durationIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
        JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun getStartTime(os: Array<out Any?>): IQuantity? = os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<out Any?>): IQuantity? = getStartTime(os)?.add(getDuration(os))

        override fun getDuration(os: Array<out Any?>): IQuantity = os[durationIndex] as IQuantity? ?: zeroDuration

    }

    /**
     * All three values are read directly, with no check that end minus start equals the duration.
     */
    private class StartEndAndDurationTiming(
        private val startTimeIndex: Int,
        private val endTimeIndex: Int,
        private val durationIndex: Int,
        threadIndex: Int,
        stacktraceIndex: Int,
    ) : JfrEventTiming(threadIndex, stacktraceIndex) {

        override fun getStartTime(os: Array<out Any?>): IQuantity? = os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<out Any?>): IQuantity? = os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<out Any?>): IQuantity = os[durationIndex] as IQuantity? ?: zeroDuration

    }

    companion object {
        /**
         * The shared zero fallback, in seconds.
         */
        private val zeroDuration: ITypedQuantity<LinearUnit> = UnitLookup.SECOND.quantity(0L)!!

        // Picks the timing variant matching the time-related fields present in the event
        @JvmStatic
        fun fromFields(fields: List<ValueField>): JfrEventTiming {
            // Each index stays -1 unless a matching field is found; if a field repeats, the last
            // match wins.
            var startTimeIndex = -1
            var endTimeIndex = -1
            var durationIndex = -1
            var threadIndex = -1
            var stacktraceIndex = -1

            for ((index, field) in fields.withIndex()) {
                val identifier = field.identifier
                // Identifier and content type must both match, so a start-time field with another
                // content type is ignored.
                if (identifier == JfrAttributes.START_TIME.identifier && field.contentType.identifier == UnitLookup.TIMESTAMP.identifier) {
                    startTimeIndex = index
                } else if (identifier == JfrAttributes.END_TIME.identifier && field.contentType.identifier == UnitLookup.TIMESTAMP.identifier) {
                    endTimeIndex = index
                } else if (identifier == JfrAttributes.DURATION.identifier && field.contentType.identifier == UnitLookup.TIMESPAN.identifier) {
                    durationIndex = index
                } else if (identifier == JfrAttributes.EVENT_THREAD.identifier && field.contentType.identifier == UnitLookup.THREAD.identifier) {
                    threadIndex = index
                } else if (identifier == JfrAttributes.EVENT_STACKTRACE.identifier && field.contentType.identifier == UnitLookup.STACKTRACE.identifier) {
                    stacktraceIndex = index
                }
            }

            // Start time takes precedence, then duration, then end time. For example, start plus
            // end without a duration gives StartAndEndTiming.
            return when {
                startTimeIndex > -1 -> {
                    when {
                        durationIndex > -1 ->
                            when {
                                endTimeIndex > -1 -> StartEndAndDurationTiming(startTimeIndex, endTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                                else -> StartAndDurationTiming(startTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                            }
                        endTimeIndex > -1 -> StartAndEndTiming(startTimeIndex, endTimeIndex, threadIndex, stacktraceIndex)
                        else -> InstantTiming(startTimeIndex, threadIndex, stacktraceIndex)
                    }
                }
                // Without a start time, end plus duration derives the start, and an end time alone
                // is treated as an instant.
                endTimeIndex > -1 -> {
                    when {
                        durationIndex > -1 -> EndAndDurationTiming(endTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                        else -> InstantTiming(endTimeIndex, threadIndex, stacktraceIndex)
                    }
                }
                // Neither start nor end exists, so only a duration can be read.
                durationIndex > -1 -> DurationOnlyTiming(durationIndex, threadIndex, stacktraceIndex)
                else -> NoTiming(threadIndex, stacktraceIndex)
            }
        }

    }
}
