/*
 * Adapts an EventArray to JMC's IItemIterable: count and emptiness are read from its events array,
 * the type is passed through, and filtering is handed to ItemIterables.filter.
 */
package com.zendeno.core.snapshot

import org.openjdk.jmc.common.IPredicate
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.internal.EventArray

/**
 * JMC [IItemIterable] over the events of an [EventArray].
 */
class EventArrayIterable(val eventArray: EventArray) : IItemIterable {
    override fun getItemCount(): Long = eventArray.events.size.toLong()

    override fun hasItems(): Boolean = eventArray.events.isNotEmpty()

    override fun getType() = eventArray.type

    override fun apply(predicate: IPredicate<IItem>): IItemIterable =
        ItemIterables.filter(this, predicate)

    fun createIterator(): EventItemIterator = EventItemIterator(this)

    /**
     * Each call builds a new EventItemIterator, so every iteration starts again from the first
     * event.
     */
    override fun iterator(): MutableIterator<IItem> = createIterator()
}
