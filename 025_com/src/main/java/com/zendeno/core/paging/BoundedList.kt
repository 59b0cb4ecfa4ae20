package com.zendeno.core.paging

import java.util.AbstractList

/**
 * Internal linear [AbstractList] backing a [PagedList].
 *
 * The list is a fixed-capacity array whose capacity equals the threshold of the owning
 * [PagedList]. Random access is O(1) because each slot maps directly to its array index.
 */
internal class BoundedList<T>(
    max: Int,
) : AbstractList<T>() {
    // Unused slots stay null; a slot holds a T once it has been filled.
    private val items: Array<Any?> = arrayOfNulls(max)

    // Number of stored elements; equals the count of filled slots in [items].
    override var size: Int = 0
        /**
         * Only discardFirst lowers size, and add raises it, so the slots below size are always
         * filled and get() can cast them.
         */
        private set

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T {
        if (index >= size) throw IndexOutOfBoundsException("$index >= $size")
        return items[index] as T
    }

    override fun add(element: T): Boolean {
        // There is no capacity check: an add beyond max fails with ArrayIndexOutOfBoundsException.
        // PagedList trims as soon as size reaches threshold, so size never exceeds the capacity.
        items[size++] = element
        return true
    }

    /**
     * Falls through to java.util.AbstractList, which throws UnsupportedOperationException. Single
     * removals are therefore not supported.
     */
    override fun removeAt(index: Int): T = super.removeAt(index)

    /**
     * Drops the first [n] elements in a single O(m) array shift, where m is the number
     * of remaining elements. Cheaper than calling removeFirst() n times.
     */
    fun discardFirst(n: Int) {
        if (n > size) throw IndexOutOfBoundsException("$n > $size")
        // The source and target ranges overlap, which arraycopy handles. For example, size 5 and n
        // 2 move slots 2..4 to 0..2.
        System.arraycopy(items, n, items, 0, size - n)
        size = size - n
    }
}
