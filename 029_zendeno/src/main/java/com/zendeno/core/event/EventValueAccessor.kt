/*
 * Reads one value out of a parsed event's positional value array at a fixed index. The companion
 * factories find that index once, by matching a field's identifier and content type against the
 * event type's field list. getValue then reads that slot from each event's array, and longValue
 * and intValue read the slot as a quantity. Any array passed in must share the field layout used
 * to build the accessor.
 */
package com.zendeno.core.event

import org.openjdk.jmc.common.item.IAccessorKey
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.unit.ContentType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * The constructor is private, so an index only comes from a matching field found by
 * fromIdentifier.
 */
class EventValueAccessor<T> private constructor(private val index: Int) {

    /**
     * The cast to T is unchecked, so a wrong type surfaces only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun getValue(os: Array<out Any?>): T = os[index] as T

    /**
     * The quantity's plain number; a missing value reads as 0.
     */
    fun longValue(os: Array<out Any?>): Long = (getValue(os) as IQuantity?)?.longValue() ?: 0

    /**
     * toInt keeps only the low 32 bits, so values outside the Int range wrap.
     */
    fun intValue(os: Array<out Any?>): Int = longValue(os).toInt()

    companion object {
        @JvmStatic
        fun <T> fromAttribute(
            attribute: IAttribute<T & Any>,
            fields: List<ValueField>,
        ): EventValueAccessor<T>? = fromIdentifier(attribute.identifier, attribute.contentType, fields)

        @JvmStatic
        fun <T> fromAccessorKey(
            key: IAccessorKey<T & Any>,
            fields: List<ValueField>,
        ): EventValueAccessor<T>? = fromIdentifier(key.identifier, key.contentType, fields)

        // Finds the field with the given identifier and content type; null if the event has no such field
        @JvmStatic
        fun <T> fromIdentifier(
            identifier: String,
            type: ContentType<T & Any>,
            fields: List<ValueField>,
        ): EventValueAccessor<T>? {
            for ((index, field) in fields.withIndex()) {
                // Both the identifier and the content type must match, and the first matching
                // field wins.
                if (field.identifier == identifier && field.contentType.identifier == type.identifier) {
                    return EventValueAccessor(index)
                }
            }
            return null
        }
    }
}
