/*
 * Counts thrown exceptions and errors over time and adds them into two per-second histograms.
 * Handlers from createHandler send error-throw times to counter and cumulative throwable counts to
 * entries. produce runs after all rows. It turns the counts into deltas, lets
 * telemetry.bucketExceptions fill in the error counts, subtracts errors from exceptions and adds
 * both into the buckets.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.util.collection.primitive.HistogramBuckets
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.util.stats.counter.SampleCounterImpl
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ThrowCountCollector(
    private val counter: SampleCounterImpl,
    private val telemetry: TelemetryCollector,
    private val entries: MutableList<ExceptionEntry>,
    private val exceptionBuckets: HistogramBuckets,
    private val errorBuckets: HistogramBuckets,
    private val limit: Int
) : EventHandler() {
    override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val times = EventTimes.factory.createTimes(fields)
        // Error-throw events only record their relative start time in counter; other events also
        // need a throwables count field.
        if (eventName == "jdk.JavaErrorThrow") {
            if (!times.hasStartTime()) return null
            return { row ->
                val time = times.getStartTime(row)
                if (time != null) {
                    counter.add(telemetry.recorder.toRelative(time))
                }
            }
        } else {
            val countAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.EXCEPTION_THROWABLES_COUNT, fields)
            if (!times.hasStartTime() || countAccessor == null) return null
            return { row ->
                val count = QuantityReader.readLong(countAccessor, row)
                val time = times.getStartTime(row)
                if (time != null) {
                    entries.add(ExceptionEntry(telemetry.recorder.toRelative(time), count))
                }
            }
        }
    }

    override fun produce(): Pair<HistogramBuckets, HistogramBuckets>? {
        if (entries.isEmpty()) return null
        val result = Pair(exceptionBuckets, errorBuckets)
        if (entries.size > 1) {
            // entries is the caller's list: it is sorted and its counts are rewritten in place, so
            // a second produce call would take differences of counts that are already differences.
            entries.sortBy { it.time }
        }
        val first = entries.first()
        // turn cumulative counts into per-entry deltas
        var prevCount = first.exceptionCount.toLong()
        for (entry in entries) {
            val current = entry.exceptionCount.toLong()
            entry.exceptionCount = current - prevCount
            // The first entry always becomes 0. A drop such as 50 followed by 10 gives 0, and the
            // next delta is taken from 10.
            if (entry.exceptionCount < 0L) {
                entry.exceptionCount = 0L
            }
            prevCount = current
        }
        telemetry.bucketExceptions(entries, counter)
        val firstBucket = entries.first()
        // Errors on the first entry are cleared before the subtraction.
        firstBucket.errorCount = 0L
        var carry = 0L

        // remove errors from the exception counts, carrying any deficit to the next entry
        for (entry in entries) {
            // For example, 3 exceptions with 2 errors gives 3 - 4 = -1, so the entry becomes 0 and
            // a carry of 1 is taken from the next entry.
            val total = entry.exceptionCount - entry.errorCount * 2L - carry
            if (total < 0L) {
                carry = -total
                entry.exceptionCount = 0L
            } else {
                carry = 0L
                entry.exceptionCount = total
            }
        }
        for (entry in entries) {
            val delta = entry.time - telemetry.recorder.startTime
            // round to the nearest second
            var seconds = (delta / 1000000000L).toInt()
            if (delta % 1000000000L >= 500000000L) {
                seconds += 1
            }
            if (seconds < limit) {
                exceptionBuckets.set(seconds, exceptionBuckets.get(seconds) + entry.exceptionCount.toInt())
                errorBuckets.set(seconds, errorBuckets.get(seconds) + entry.errorCount.toInt())
            }
        }
        // Returns the same bucket objects that were passed in, now filled.
        return result
    }
}
