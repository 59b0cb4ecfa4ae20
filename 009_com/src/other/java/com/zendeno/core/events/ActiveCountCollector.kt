/*
 * For each event that has an "activeCount" number field, stores the time GcCollector derives
 * paired with the count. On flush the pairs are split into index and value arrays and written to
 * GcCollector's store.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueAccessor
import com.zendeno.core.gc.reader.EventValueSetAccessor
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ActiveCountCollector(
    private val gc: GcCollector
) : AbstractNullCollector() {

    val pairs = mutableListOf<Pair<Long, Int>>()

    override fun createCallback(typeIdentifier: String, valueFields: MutableList<ValueField>): ((Array<Any?>) -> Unit)? {
        val eva = EventValueSetAccessor.factory.create(valueFields)
        val activeCountA = EventValueAccessor.factory.createNamed("activeCount", UnitLookup.NUMBER, valueFields)
        return if (eva.isEnabled && activeCountA != null) {
            { os: Array<Any?> ->
                val time = gc.readTime(eva.read(os))
                // -1 marks a time that could not be resolved, and such events are dropped.
                if (time != -1L) {
                    pairs.add(Pair(time, readInt(activeCountA, os)))
                }
            }
        } else {
            null
        }
    }

    override fun flush() {
        // When nothing was collected, nothing is written to the store.
        if (pairs.isNotEmpty()) {
            val (index, value) = gc.splitPairs(pairs)
            gc.store().recordActiveCounts(index, value)
        }
    }
}
