/*
 * An iterator over no items: hasNext is always false, and both next and remove throw
 * IndexOutOfBoundsException.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.item.IItem

internal class EmptyItemIterator : MutableIterator<IItem> {
    override fun hasNext() = false

    override fun next(): IItem = failNext()

    override fun remove(): Unit = failRemove()

    private fun failNext(): Nothing = throw IndexOutOfBoundsException()

    private fun failRemove(): Nothing = throw IndexOutOfBoundsException()
}
