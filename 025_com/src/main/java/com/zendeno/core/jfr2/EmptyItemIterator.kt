/*
 * Empty iterator of items: hasNext is false, while next and remove throw
 * IndexOutOfBoundsException.
 */
package com.zendeno.core.jfr2

import org.openjdk.jmc.common.item.IItem

/**
 * Iterator without elements; next and remove throw an IndexOutOfBoundsException.
 */
class EmptyItemIterator : MutableIterator<IItem> {
    override fun hasNext(): Boolean {
        return false
    }

    override operator fun next(): IItem {
        failNext()
    }

    override fun remove() {
        failRemove()
    }

    /**
     * The Nothing return type lets next compile without returning an item.
     */
    fun failNext(): Nothing {
        throw IndexOutOfBoundsException()
    }

    fun failRemove(): Nothing {
        throw IndexOutOfBoundsException()
    }
}
