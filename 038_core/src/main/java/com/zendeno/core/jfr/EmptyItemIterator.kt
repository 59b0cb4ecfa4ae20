/*
 * Iterator over no items: hasNext is always false, and next or remove throw
 * IndexOutOfBoundsException.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.item.IItem

internal class EmptyItemIterator : MutableIterator<IItem> {

    override fun hasNext(): Boolean {
        return false
    }

    override fun next(): Nothing {
        throw IndexOutOfBoundsException()
    }

    override fun remove(): Nothing {
        throw IndexOutOfBoundsException()
    }
}
