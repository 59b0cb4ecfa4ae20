package com.zendeno.core.paging

import com.zendeno.core.model.ProfileEvent as Event
import java.util.AbstractList

/**
 * A [MutableList] that tracks the absolute offset of its elements within a virtual,
 * unbounded sequence and retains only a window of recent elements in memory.
 *
 * When the list reaches [threshold] elements, the oldest elements are dropped,
 * keeping only the most recent [target] elements. The absolute position of a retained
 * element within the full sequence is `getOffset() + index`, where [getOffset] is the
 * number of elements that have been dropped so far.
 */
class PagedList(
    private val target: Int,
    private val threshold: Int,
) : AbstractList<Event>() {
    // Starts as an ArrayList and is replaced by a BoundedList on the first trim
    private var elements: MutableList<Event> = mutableListOf()

    // Index of the first element that is retained within the unbounded sequence.
    var offset: Int = 0
        private set

    override val size: Int
        get() = elements.size

    override fun get(index: Int): Event = elements[index]

    override fun add(element: Event): Boolean {
        elements.add(element)
        // Trimming happens only at exactly threshold, because each add grows size by one and each
        // trim brings it back to target.
        if (size == threshold) {
            // Drop the oldest elements, keeping only the most recent [target] ones.
            val discard = threshold - target
            // Example with target 3 and threshold 5: the fifth add drops 2 elements, offset grows
            // by 2 and size falls back to 3.
            offset += discard
            // The first trim copies the retained elements into a BoundedList,
            // later trims shift them in place.
            if (elements is BoundedList<Event>) {
                (elements as BoundedList<Event>).discardFirst(discard)
            } else {
                // A capacity of threshold is enough, because the list is trimmed again the moment
                // it holds threshold elements.
                val newElements = BoundedList<Event>(threshold)
                for (i in discard until elements.size) {
                    newElements.add(elements[i])
                }
                elements = newElements
            }
        }
        return true
    }

    /**
     * AbstractList removes through the iterator and removeAt, which are not overridden, so
     * removing a present element throws UnsupportedOperationException. That keeps offset
     * consistent.
     */
    override fun remove(element: Event): Boolean = super.remove(element)
}
