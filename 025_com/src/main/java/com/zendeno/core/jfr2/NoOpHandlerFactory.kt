package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable

/**
 * Factory that creates no-op handlers.
 * Returns handlers that do nothing — no event data is stored.
 */
class NoOpHandlerFactory {
    /**
     * Every handler ignores its arguments, so events of the given type are read but never stored.
     */
    fun createHandler(items: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        return { _, _, _, _, _ -> }
    }
}
