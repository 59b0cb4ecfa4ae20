/*
 * Walks the owner's events array in order through a plain iterator; remove always throws, so
 * events cannot be removed through this iterator.
 */
package com.zendeno.core.snapshot

import org.openjdk.jmc.common.item.IItem

/**
 * Read-only iterator over the events of an [EventArrayIterable].
 */
class EventItemIterator(private val owner: EventArrayIterable) : MutableIterator<IItem> {
    val delegate: Iterator<IItem> = owner.eventArray.events.iterator()

    override fun hasNext(): Boolean = delegate.hasNext()

    override fun next(): IItem = delegate.next()

    override fun remove() {
        throw UnsupportedOperationException()
    }
}
