/*
 * Looks up a thread accessor for an iterable's item type. It asks the primary factory first and
 * falls back to the secondary one, and returns null when neither factory has one.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor

internal class AccessorFinder(
    private val primaryFactory: ICanonicalAccessorFactory<IMCThread>,
    private val secondaryFactory: ICanonicalAccessorFactory<IMCThread>
) : (IItemIterable) -> IMemberAccessor<IMCThread, IItem>? {

    override fun invoke(p1: IItemIterable): IMemberAccessor<IMCThread, IItem>? {
        return findAccessor(p1)
    }

    /**
     * Both factories are keyed by the iterable's item type, not by the iterable itself.
     */
    fun findAccessor(type: IItemIterable): IMemberAccessor<IMCThread, IItem>? {
        return primaryFactory.getAccessor(type.type) ?: secondaryFactory.getAccessor(type.type)
    }
}
