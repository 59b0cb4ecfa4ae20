/*
 * Adds one heap item's instance count and byte total into a map keyed by the item's class type.
 * The three accessors supply the type, the count and the bytes.
 */
package com.zendeno.core.recording

import com.zendeno.core.events.HeapIdentity
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity

internal class TypeCountAccumulator(
    private val typeAccessor: IMemberAccessor<*, IItem>,
    private val countAccessor: IMemberAccessor<*, IItem>,
    private val bytesAccessor: IMemberAccessor<*, IItem>
) : (IItem, HashMap<IMCType, HeapIdentity>) -> Unit {

    override fun invoke(item: IItem, result: HashMap<IMCType, HeapIdentity>) {
        accumulate(item, result)
    }

    fun accumulate(item: IItem, typeToCountLast: HashMap<IMCType, HeapIdentity>) {
        // An item without a type is skipped, and a missing count reads as zero.
        val type = typeAccessor.getMember(item) as IMCType? ?: return
        val count = countAccessor.getMember(item) as IQuantity?
        val classCount = count?.longValue() ?: 0L
        val bytes = readBytes(bytesAccessor, item)

        // Only positive counts and bytes are added, so a zero item creates no map entry. For
        // example, count 3 and 480 bytes calls add(480, 3) on that type's HeapIdentity.
        if (classCount > 0 && bytes > 0) {
            val counts = typeToCountLast.getOrPut(type) { HeapIdentity() }
            counts.add(bytes, classCount)
        }
    }
}
