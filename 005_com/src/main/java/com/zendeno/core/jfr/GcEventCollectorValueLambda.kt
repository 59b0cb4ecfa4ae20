/*
 * Adds a named numeric value from a row to the garbage-collection event builder that gcEventOf
 * finds for it.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.IQuantity

internal class GcEventCollectorValueLambda(private val collector: GcEventCollector, private val eventAccessor: TypedFieldAccessor<IQuantity>, private val nameAccessor: TypedFieldAccessor<String>, private val valueAccessor: TypedFieldAccessor<IQuantity>) : (Array<Any>) -> Unit {
    override fun invoke(p1: Array<Any>) {
        // A missing name becomes an empty string and a missing quantity becomes 0.
        GcEventCollector.gcEventOf(collector, p1, eventAccessor)?.addValue(nameAccessor.get(p1) ?:"", valueAccessor.get(p1)?.longValue() ?:0L)
    }
}
