/*
 * Adds a summary to the garbage-collection event that a row belongs to. gcEventOf finds the
 * builder, and addSummary receives the row's normalized name plus nine quantities. Each quantity
 * is read through QuantityReader with its own accessor, passed in accessor order.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.events.EventNames
import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.IQuantity

internal class GcEventCollectorSummaryLambda(private val collector: GcEventCollector, private val eventAccessor: TypedFieldAccessor<IQuantity>, private val nameAccessor: TypedFieldAccessor<String>, private val valueAccessor1: TypedFieldAccessor<IQuantity>, private val valueAccessor2: TypedFieldAccessor<IQuantity>, private val valueAccessor3: TypedFieldAccessor<IQuantity>, private val valueAccessor4: TypedFieldAccessor<IQuantity>, private val valueAccessor5: TypedFieldAccessor<IQuantity>, private val valueAccessor6: TypedFieldAccessor<IQuantity>, private val valueAccessor7: TypedFieldAccessor<IQuantity>, private val valueAccessor8: TypedFieldAccessor<IQuantity>, private val valueAccessor9: TypedFieldAccessor<IQuantity>) : (Array<Any>) -> Unit {
    override fun invoke(p1: Array<Any>) {
        // When gcEventOf returns null, the ?. operator skips addSummary and none of its arguments
        // are evaluated, so no accessor reads that row.
        GcEventCollector.gcEventOf(collector, p1, eventAccessor)?.addSummary(
            EventNames.normalize(nameAccessor.get(p1)),
            QuantityReader.read(valueAccessor1, p1),
            QuantityReader.read(valueAccessor2, p1),
            QuantityReader.read(valueAccessor3, p1),
            QuantityReader.read(valueAccessor4, p1),
            QuantityReader.read(valueAccessor5, p1),
            QuantityReader.read(valueAccessor6, p1),
            QuantityReader.read(valueAccessor7, p1),
            QuantityReader.read(valueAccessor8, p1),
            QuantityReader.read(valueAccessor9, p1))
    }
}
