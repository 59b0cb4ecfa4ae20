/*
 * Supplies a per-batch item handler that ignores the batch it is given and always returns the
 * shared SkipItemHandlerThree object.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import com.zendeno.core.jfr2.ThreadData

internal object AaClosure10 : Function1<IItemIterable, (IItem, CallTree?, ThreadData, Long, Long) -> Unit> {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        return SkipItemHandlerThree
    }
}
