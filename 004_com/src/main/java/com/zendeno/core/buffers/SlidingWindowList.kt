/*
 * Keeps a window of the newest MonitorEntry values. Each add appends an entry, and once the size
 * reaches threshold the oldest threshold - target entries are dropped. The first trim copies the
 * surviving entries into a BoundedBuffer sized to threshold, and later trims shift that buffer in
 * place.
 */
package com.zendeno.core.buffers

import com.zendeno.core.events.MonitorEntry
import java.util.AbstractList

/**
 * Limits the number of elements, but keeps the newest ones and drops the oldest ones.
 */
class SlidingWindowList(private val target: Int, private val threshold: Int) : AbstractList<MonitorEntry>() {
    private var items: MutableList<MonitorEntry> = ArrayList()
    /**
     * Grows by threshold - target on each trim and is never reset.
     */
    var droppedCount: Int = 0
        private set
    override fun get(index: Int): MonitorEntry {
        return items.get(index)
    }

    override fun add(element: MonitorEntry): Boolean {
        items.add(element)
        // With target 8 and threshold 10, the tenth add drops the two oldest entries, leaving 8,
        // and adds 2 to droppedCount.
        if (items.size == threshold) {
            val dropCount = threshold - target
            droppedCount += dropCount
            val oldItems = items
            if (oldItems is BoundedBuffer) {
                oldItems.dropFirst(dropCount)
            } else {
                val newList = BoundedBuffer<MonitorEntry>(threshold)
                for (i in dropCount..<oldItems.size) {
                    newList.add(oldItems[i])
                }
                items = newList
            }
        }
        return true
    }

    override val size: Int
        get() = items.size

    override fun removeAt(index: Int): MonitorEntry {
        return super.removeAt(index)
    }

    override fun remove(item: MonitorEntry): Boolean {
        return super.remove(item)
    }

    override fun contains(item: MonitorEntry): Boolean {
        return super.contains(item)
    }

    override fun indexOf(item: MonitorEntry): Int {
        return super.indexOf(item)
    }

    override fun lastIndexOf(item: MonitorEntry): Int {
        return super.lastIndexOf(item)
    }
}
