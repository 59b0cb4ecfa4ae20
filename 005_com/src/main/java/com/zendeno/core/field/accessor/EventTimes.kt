/*
 * Works out, once per event layout, how an event's start time, end time and duration can be read
 * from its array of values, and where its thread and stack trace sit. The companion's createTimes
 * scans the ValueField list and records the index of each recognised field. It then picks one
 * subclass for the combination of fields it found. Afterwards, callers pass each event's value
 * array to the getters. Every index refers to a position in that same field list, so the arrays
 * must follow its order, and -1 marks an absent field.
 */
package com.zendeno.core.field.accessor

import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.LinearUnit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Utility for handling the various ways times can be specified on events.
 */
abstract class EventTimes private constructor(private val threadIndex: Int, private val stacktraceIndex: Int) {

    /**
     * Index -1 is the absent marker set by createTimes, so any non-negative index means the field
     * was found.
     */
    fun hasThread(): Boolean {
        return threadIndex > -1
    }

    fun hasStacktrace(): Boolean {
        return stacktraceIndex > -1
    }

    /**
     * Returns null when the layout has no thread field. Otherwise the slot's value is cast, so a
     * null slot yields null and a value of another type throws ClassCastException.
     */
    fun getThread(os: Array<Any?>): IMCThread? {
        return if (threadIndex == -1) {
            null
        } else (os[threadIndex] as IMCThread?)
    }

    fun getStacktrace(os: Array<Any?>): IMCStackTrace? {
        return if (stacktraceIndex == -1) {
            null
        } else (os[stacktraceIndex] as IMCStackTrace?)
    }

    /**
     * Each subclass decides whether this is read directly from the array or derived from the end
     * time and duration. Null means it cannot be given for this event.
     */
    abstract fun getStartTime(os: Array<Any?>): IQuantity?

    open val hasStartTime: Boolean get() {
        return true
    }

    abstract fun getEndTime(os: Array<Any?>): IQuantity?

    open val hasEndTime: Boolean get() {
        return true
    }

    /**
     * This default is used by layouts with no duration information, so callers always get a
     * quantity rather than null.
     */
    open fun getDuration(os: Array<Any?>): IQuantity {
        return zeroDuration
    }

    /**
     * Converts whatever getDuration returns to whole nanoseconds, so the zero default gives 0.
     */
    fun getDurationNanos(os: Array<Any?>): Long {
        return getDuration(os).longValueIn(UnitLookup.NANOSECOND)
    }

    /**
     * Chosen when no time field is recognised. Both times are null and both has-flags are false,
     * while the duration stays at the zero default.
     */
    private class NoTimes internal constructor(threadIndex: Int, stacktraceIndex: Int) : EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): Nothing? {
            return null
        }

        override val hasStartTime: Boolean get() {
            return false
        }

        override fun getEndTime(os: Array<Any?>): Nothing? {
            return null
        }

        override val hasEndTime: Boolean get() {
            return false
        }
    }

    /**
     * Layout with a single timestamp, used for a lone start time or a lone end time. Start and end
     * report the same value, and hasEndTime is false so callers can tell that no separate end was
     * recorded.
     */
    private class TimeOnly internal constructor(private val timeIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
            EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): IQuantity? {
            return (os[timeIndex] as IQuantity?)
        }

        override fun getEndTime(os: Array<Any?>): IQuantity? {
            return getStartTime(os)
        }

        override val hasEndTime: Boolean get() {
            return false
        }
    }

    /**
     * Layout with only a duration. Neither timestamp is available, and the duration comes from its
     * slot, falling back to zero when the slot is null.
     */
    private class DurationTimes internal constructor(private val durationIndex: Int, threadIndex: Int, stacktraceIndex: Int) :
            EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): Nothing? {
            return null
        }

        override val hasStartTime: Boolean get() {
            return false
        }

        override fun getDuration(os: Array<Any?>): IQuantity {
            val duration = os[durationIndex] as IQuantity?
            return duration ?: zeroDuration
        }

        override fun getEndTime(os: Array<Any?>): Nothing? {
            return null
        }
    }

    private class EndTimeAndDuration internal constructor(
            private val endTimeIndex: Int,
            private val durationIndex: Int,
            threadIndex: Int,
            stacktraceIndex: Int
    ) : EventTimes(threadIndex, stacktraceIndex) {
        /**
         * Derived as end minus duration, so an end of 100 ms and a duration of 30 ms give a start
         * of 70 ms. A null end yields null, while a null duration falls back to zero, which makes
         * start equal end.
         */
        override fun getStartTime(os: Array<Any?>): IQuantity? =
                getEndTime(os)?.subtract(getDuration(os))

        override fun getEndTime(os: Array<Any?>): IQuantity? =
                os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<Any?>): IQuantity {
            val duration = os[durationIndex] as IQuantity?
            return duration ?: zeroDuration
        }
    }

    /**
     * Start is read directly and end is derived as start plus duration, so a start of 70 ms plus
     * 30 ms gives 100 ms. A null start makes the end null.
     */
    private class StartTimeAndDuration internal constructor(
            private val startTimeIndex: Int,
            private val durationIndex: Int,
            threadIndex: Int,
            stacktraceIndex: Int
    ) : EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): IQuantity? =
                os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<Any?>): IQuantity? =
                getStartTime(os)?.add(getDuration(os))

        override fun getDuration(os: Array<Any?>): IQuantity {
            val duration = os[durationIndex] as IQuantity?
            return duration ?: zeroDuration
        }
    }

    private class StartAndEndTime internal constructor(
            private val startTimeIndex: Int,
            private val endTimeIndex: Int,
            threadIndex: Int,
            stacktraceIndex: Int
    ) : EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): IQuantity? =
                os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<Any?>): IQuantity? =
                os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<Any?>): IQuantity {
            // Duration is computed as end minus start. If either timestamp slot is null, the zero
            // default is returned instead of null.
            val start = getStartTime(os)
            val end = getEndTime(os)
            return if (start != null && end != null) {
                end.subtract(start)!!
            } else zeroDuration
        }
    }

    /**
     * Each of the three values is read from its own slot; they are not checked against each other.
     */
    private class AllTimes internal constructor(
            private val startTimeIndex: Int,
            private val endTimeIndex: Int,
            private val durationIndex: Int,
            threadIndex: Int,
            stacktraceIndex: Int
    ) : EventTimes(threadIndex, stacktraceIndex) {
        override fun getStartTime(os: Array<Any?>): IQuantity? =
                os[startTimeIndex] as IQuantity?

        override fun getEndTime(os: Array<Any?>): IQuantity? =
                os[endTimeIndex] as IQuantity?

        override fun getDuration(os: Array<Any?>): IQuantity {
            val duration = os[durationIndex] as IQuantity?
            return duration ?: zeroDuration
        }
    }

    companion object EventTimesFactory {
        /**
         * Shared zero fallback of 0 seconds, returned whenever a duration is missing.
         */
        private val zeroDuration: ITypedQuantity<LinearUnit> = UnitLookup.SECOND.quantity(0L)!!

        @JvmStatic
        fun createTimes(valueFields: List<ValueField>): EventTimes {
            var startTimeIndex = -1
            var endTimeIndex = -1
            var durationIndex = -1
            var threadIndex = -1
            var stacktraceIndex = -1
            // A field counts only if both its identifier and its content type match. A later
            // duplicate overwrites the earlier index, and unmatched fields are ignored.
            for (i in valueFields.indices) {
                val valueField = valueFields[i]
                if (valueField.identifier == JfrAttributes.START_TIME.identifier && valueField.contentType.identifier == UnitLookup.TIMESTAMP.identifier) {
                    startTimeIndex = i
                } else if (valueField.identifier == JfrAttributes.END_TIME.identifier && valueField.contentType.identifier == UnitLookup.TIMESTAMP.identifier) {
                    endTimeIndex = i
                } else if (valueField.identifier == JfrAttributes.DURATION.identifier && valueField.contentType.identifier == UnitLookup.TIMESPAN.identifier) {
                    durationIndex = i
                } else if (valueField.identifier == JfrAttributes.EVENT_THREAD.identifier && valueField.contentType.identifier == UnitLookup.THREAD.identifier) {
                    threadIndex = i
                } else if (valueField.identifier == JfrAttributes.EVENT_STACKTRACE.identifier && valueField.contentType.identifier == UnitLookup.STACKTRACE.identifier) {
                    stacktraceIndex = i
                }
            }
            // Start time takes precedence, and when it is present a recorded duration is preferred
            // over deriving one from the end. For example, fields [start, duration, thread] give
            // StartTimeAndDuration(0, 1, 2, -1), and adding an end field gives AllTimes.
            return if (startTimeIndex > -1) {
                if (durationIndex > -1) {
                    if (endTimeIndex > -1) {
                        AllTimes(startTimeIndex, endTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                    } else {
                        StartTimeAndDuration(startTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                    }
                } else {
                    if (endTimeIndex > -1) {
                        StartAndEndTime(startTimeIndex, endTimeIndex, threadIndex, stacktraceIndex)
                    } else {
                        TimeOnly(startTimeIndex, threadIndex, stacktraceIndex)
                    }
                }
            } else {
                // Without a start time, a lone end time is handled as a single timestamp, so
                // TimeOnly reads it for both start and end.
                if (endTimeIndex > -1) {
                    if (durationIndex > -1) {
                        EndTimeAndDuration(endTimeIndex, durationIndex, threadIndex, stacktraceIndex)
                    } else {
                        TimeOnly(endTimeIndex, threadIndex, stacktraceIndex)
                    }
                } else {
                    // The thread and stack trace indexes are passed through unchanged in every
                    // branch, so they still work with NoTimes.
                    if (durationIndex > -1) {
                        DurationTimes(durationIndex, threadIndex, stacktraceIndex)
                    } else {
                        NoTimes(threadIndex, stacktraceIndex)
                    }
                }
            }
        }
    }
}
