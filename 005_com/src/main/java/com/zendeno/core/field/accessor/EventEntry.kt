/*
 * One event type's record under a parent node: its JMC type, a total count, kept sample items and
 * value fields.
 */
package com.zendeno.core.field.accessor

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

interface EventEntry {
    val parent: ModelNode
    val type: IType<IItem>
    val total: Long
    val items: MutableList<IItem>
    val fields: MutableList<ValueField>
}
