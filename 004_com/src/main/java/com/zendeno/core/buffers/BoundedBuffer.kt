/*
 * Holds up to max elements in a plain array plus a count, so discarding the oldest elements is a
 * single in-place array shift rather than a rebuild of the list.
 */
package com.zendeno.core.buffers

import java.util.AbstractList

/**
 * Fixed-capacity list backed by an array; [dropFirst] discards the oldest elements.
 */
internal class BoundedBuffer<T>(max: Int) : AbstractList<T>() {

    private val elements = arrayOfNulls<Any>(max)
    private var count = 0

    override fun get(index: Int): T {
        if (index >= size) {
            throw IndexOutOfBoundsException("$index >= $size")
        }
        @Suppress("UNCHECKED_CAST")
        return elements[index] as T
    }

    override val size: Int
        get() = count

    override fun add(element: T): Boolean {
        val index = size
        count = index + 1
        elements[index] = element
        return true
    }

    fun dropFirst(i: Int) {
        if (i > size) {
            throw IndexOutOfBoundsException("$i > ${size}")
        }
        // For example, with five elements and i = 2, elements 2 to 4 move to slots 0 to 2 and
        // count becomes 3.
        System.arraycopy(elements, i, elements, 0, size - i)
        count = size - i
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
