/*
 * Picks a thread accessor for an event type. It tries the primary factory first and falls back to
 * the second only when the first yields null; the result is null if neither supports the type.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor

internal class AaClosure17(
    private val primary: ICanonicalAccessorFactory<IMCThread>,
    private val fallback: ICanonicalAccessorFactory<IMCThread>,
) : Function1<IItemIterable, IMemberAccessor<IMCThread, IItem>?> {
    override fun invoke(itemIterable: IItemIterable): IMemberAccessor<IMCThread, IItem>? {
        return primary.getAccessor(itemIterable.getType()) ?: fallback.getAccessor(itemIterable.getType())
    }
}
