/*
 * Sums counts per type, one item at a time. It reads the item's type, quantity and duration, then
 * adds both to the accumulator for that type, creating the accumulator on first sight.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.ClassData as CountAccumulator
import java.util.HashMap
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity

class AaClosure8(
  private val typeAccessor: IMemberAccessor<*, IItem?>?,
  private val quantityAccessor: IMemberAccessor<*, IItem?>?,
  private val rangeAccessor: IMemberAccessor<*, IItem?>?
) : (IItem, HashMap<IMCType?, CountAccumulator>) -> Unit {
  override fun invoke(item: IItem, typeToCountLast: HashMap<IMCType?, CountAccumulator>) {
    accumulate(item, typeToCountLast)
  }

  fun accumulate(
    item: IItem,
    typeToCountLast: HashMap<IMCType?, CountAccumulator>
  ) {
    // Items without a type are skipped, and the !! throws if either accessor is null.
    val type =
      typeAccessor!!.getMember(item) as IMCType? ?: return
    val quantity = quantityAccessor!!.getMember(item) as IQuantity?
    val value = quantity?.longValue() ?: 0L
    val duration = DurationReader.read(rangeAccessor, item)
    // A missing quantity counts as 0, so such items, like ones with zero duration, add nothing.
    if (value > 0 && duration > 0) {
      typeToCountLast.getOrPut(type) { CountAccumulator() }
        .addCounts(duration, value)
    }
  }
}
