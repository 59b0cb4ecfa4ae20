/*
 * Finds the position of one field, matched by identifier and content type, in a list of value
 * fields. It wraps that position so the same slot can be read from each event's value array laid
 * out in that order.
 */
package com.zendeno.core.field.accessor

import org.openjdk.jmc.common.item.IAccessorKey
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.unit.ContentType
import org.openjdk.jmc.flightrecorder.parser.ValueField

class TypedFieldAccessor<T> protected constructor(private val index: Int) {

    /**
     * This is an unchecked cast to T, so because of erasure a wrong element type is not caught
     * here but only where the caller uses the value.
     */
    operator fun get(os: Array<Any?>): T{
        return os[index] as T
    }

    companion object FieldAccessorFactory {
        @JvmStatic
        fun <T> forAttribute(attribute: IAttribute<T>, valueFields: List<ValueField>): TypedFieldAccessor<T>? {
            return findIndex(attribute.identifier, attribute.contentType, valueFields)
        }

        @JvmStatic
        fun <T> forAccessorKey(accessorKey: IAccessorKey<T>, valueFields: List<ValueField>): TypedFieldAccessor<T>? {
            return findIndex(accessorKey.identifier, accessorKey.contentType, valueFields)
        }

        @JvmStatic
        fun <T> findIndex(identifier: String, type: ContentType<T>, valueFields: List<ValueField>): TypedFieldAccessor<T>? {
            // Returns an accessor for the first matching field, so later duplicates are ignored.
            // Null means no field matched both the identifier and the content type.
            for ((i, valueField) in valueFields.withIndex()) {
                if (valueField.identifier == identifier && valueField.contentType.identifier == type.identifier) {
                    return TypedFieldAccessor<T>(i)
                }
            }
            return null
        }
    }
}
