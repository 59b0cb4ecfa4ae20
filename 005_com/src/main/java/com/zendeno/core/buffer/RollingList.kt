package com.zendeno.core.buffer

import com.zendeno.core.model.ProfileEvent
import java.util.AbstractList
import java.util.ArrayList

/**
 * A list which grows up to [maxSize] items.
 * When [maxSize] is reached, only the latest [keepSize] items are retained, and the rest are dropped.
 */
class RollingList(private val keepSize: Int, private val maxSize: Int) : AbstractList<ProfileEvent>() {

    /** The retained events. */
    private var items: MutableList<ProfileEvent> = ArrayList()

    /** The number of events that have been evicted so far. */
    var evicted = 0
        private set

    /**
     * Appends an event, dropping the oldest ones once [maxSize] is reached.
     */
    fun append(event: ProfileEvent): Boolean {
        items.add(event)
        // With keepSize 3 and maxSize 5, the fifth append evicts 2 items and leaves 3, then two
        // more appends reach 5 again.
        if (items.size == maxSize) {
            // A keepSize at or above maxSize makes cutoff zero or negative, so nothing useful is
            // dropped.
            val cutoff = maxSize - keepSize
            evicted += cutoff
            // The first overflow replaces the initial list by a BoundedList that can drop items in place.
            if (items is BoundedList<ProfileEvent>) {
                (items as BoundedList<ProfileEvent>).dropFirst(cutoff)
            } else {
                // Sized to maxSize because the list refills to exactly maxSize before the next
                // drop.
                val newItems = BoundedList<ProfileEvent>(maxSize)
                // Copies only the newest keepSize items, from index cutoff up to the end.
                for (i in cutoff..<items.size) {
                    newItems.add(items[i])
                }
                items = newItems
            }
        }
        return true
    }

    /**
     * Both add and append always return true, as the collection contract expects when an element
     * is accepted.
     */
    override fun add(event: ProfileEvent) = append(event)

    override val size: Int
        get() = itemCount()

    fun itemCount() = items.size

    override fun get(index: Int): ProfileEvent = itemAt(index)

    fun itemAt(index: Int): ProfileEvent = items[index]

    override fun remove(event: ProfileEvent): Boolean {
        return removeItem(event)
    }

    override fun removeAt(index: Int): ProfileEvent {
        return removeItemAt(index)
    }

    /**
     * Calls AbstractList.remove, which removes through the iterator, so it depends on the removal
     * support of the current items list.
     */
    fun removeItem(item: ProfileEvent) = super.remove(item)

    fun removeItemAt(index: Int) = super.removeAt(index)

    fun takeItemAt(index: Int) = removeItemAt(index)

    override fun contains(event: ProfileEvent) = containsItem(event)

    fun containsItem(event: ProfileEvent) = super.contains(event)

    override fun indexOf(event: ProfileEvent) = indexOfItem(event)

    fun indexOfItem(event: ProfileEvent) = super.indexOf(event)

    override fun lastIndexOf(event: ProfileEvent) = lastIndexOfItem(event)

    fun lastIndexOfItem(event: ProfileEvent) = super.lastIndexOf(event)
}
