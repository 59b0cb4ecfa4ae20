/*
 * Keeps at most the constructor's capacity of elements in a preallocated array, with count marking
 * how many leading slots are live; dropFirst discards the front in place by shifting the rest
 * down.
 */
package com.zendeno.core.buffer

import java.util.AbstractList

/**
 * Like an ArrayList, but with a fixed maximum capacity.
 */
internal class BoundedList<T>(capacity: Int) : AbstractList<T>() {

    private val items: Array<Any?> = arrayOfNulls<Any?>(capacity)
    private var count: Int = 0

    override val size: Int
        get() = count

    override fun get(index: Int): T {
        if (index >= count) throw IndexOutOfBoundsException("$index >= $count")
        @Suppress("UNCHECKED_CAST")
        return items[index] as T
    }

    override fun add(element: T): Boolean {
        items[count++] = element
        return true
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }

    /**
     * Removes the first [n] items of this list.
     */
    fun dropFirst(n: Int) {
        if (n > count) throw IndexOutOfBoundsException("$n > $count")
        // With count 10 and n 4, elements 4 to 9 move to slots 0 to 5, and count becomes 6.
        System.arraycopy(items, n, items, 0, count - n)
        count -= n
    }
}
