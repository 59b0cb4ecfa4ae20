/*
 * Turns heap summary events into HeapSample entries, each tied to the GC sample index that
 * GcCollector finds from the event's identifying values and its when-field, and hands them to
 * GcCollector's store. createCallback builds the field accessors once per event type and returns a
 * callback only when every required field is present. The callback appends samples and overwrites
 * the two reserved sizes. flush sorts the samples by index and splits them into parallel arrays
 * for recordHeapSummaries.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueAccessor
import com.zendeno.core.gc.reader.EventValueSetAccessor
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class HeapSummaryCollector(
    private val gc: GcCollector
) : AbstractNullCollector() {

    /**
     * Filled in event order by the callback and sorted only at flush.
     */
    val samples = mutableListOf<HeapSample>()

    /**
     * Each holds only the value from the most recently handled event, and is set to 0 when that
     * event lacks the field.
     */
    var dataSpaceReserved: Long = 0
    var classSpaceReserved: Long = 0

    override fun createCallback(typeIdentifier: String, valueFields: MutableList<ValueField>): ((Array<Any?>) -> Unit)? {
        val eva = EventValueSetAccessor.factory.create(valueFields)
        val whenA = EventValueAccessor.factory.create(JdkAttributes.GC_WHEN, valueFields)
        val dataSpaceUsedA = EventValueAccessor.factory.create(JdkAttributes.GC_DATASPACE_USED, valueFields)
        val dataSpaceCommittedA = EventValueAccessor.factory.create(JdkAttributes.GC_DATASPACE_COMMITTED, valueFields)
        val dataSpaceReservedA = EventValueAccessor.factory.create(JdkAttributes.GC_DATASPACE_RESERVED, valueFields)
        val classSpaceUsedA = EventValueAccessor.factory.create(JdkAttributes.GC_CLASSSPACE_USED, valueFields)
        val classSpaceCommittedA = EventValueAccessor.factory.create(JdkAttributes.GC_CLASSSPACE_COMMITTED, valueFields)
        val classSpaceReservedA = EventValueAccessor.factory.create(JdkAttributes.GC_CLASSSPACE_RESERVED, valueFields)
        // The reserved accessors are optional. If any other accessor is missing, or the event set
        // is not enabled, null is returned instead of a callback.
        if (whenA != null && eva.isEnabled &&
            dataSpaceUsedA != null && dataSpaceCommittedA != null &&
            classSpaceUsedA != null && classSpaceCommittedA != null) {
            // Last found sample index, used as a search hint for the next event
            var heapSampleIndexHint = 0
            return { os: Array<Any?> ->
                val heapSampleIndex = gc.findSampleIndex(os, eva, whenA, heapSampleIndexHint)
                // -1 means no matching GC sample. The event then adds no sample, but it still
                // updates the reserved sizes below.
                if (heapSampleIndex != -1) {
                    samples.add(HeapSample(
                        heapSampleIndex,
                        gc.readBytes(classSpaceCommittedA, os),
                        gc.readBytes(classSpaceUsedA, os),
                        gc.readBytes(dataSpaceCommittedA, os),
                        gc.readBytes(dataSpaceUsedA, os)
                    ))
                    // Starting the next search from the last match suits events that arrive in
                    // sample order.
                    heapSampleIndexHint = heapSampleIndex
                }
                dataSpaceReserved = dataSpaceReservedA?.get(os)?.longValueIn(UnitLookup.BYTE) ?: 0
                classSpaceReserved = classSpaceReservedA?.get(os)?.longValueIn(UnitLookup.BYTE) ?: 0
            }
        }
        return null
    }

    override fun flush() {
        if (samples.isNotEmpty()) {
            // Sorting orders the arrays by index even when events arrive out of order, so indices
            // 3, 1 become 1, 3.
            if (samples.size > 1) {
                samples.sortWith(compareBy { it.index })
            }
            val index = IntArray(samples.size)
            val used = IntArray(samples.size)
            val committed = IntArray(samples.size)
            val reserved = IntArray(samples.size)
            val classUsed = IntArray(samples.size)
            samples.forEachIndexed { i, heapSample ->
                index[i] = heapSample.index
                used[i] = heapSample.used
                committed[i] = heapSample.committed
                reserved[i] = heapSample.reserved
                classUsed[i] = heapSample.classUsed
            }
            // The reserved sizes are passed once, as scalars, not per sample.
            gc.store().recordHeapSummaries(index, used, committed, reserved, classUsed, classSpaceReserved, dataSpaceReserved)
        }
    }
}
