/*
 * Keeps the most recent lock events in a list that trims itself. Events are appended until the
 * count reaches threshold. At that point the oldest threshold minus target events are dropped and
 * added to discardedCount. Lookups such as get, size, contains and indexOf all read the backing
 * items list. The search methods go through AbstractList's generic implementations, which are
 * built on get and size. The first trim replaces the initial ArrayList with a TrimmableList, so
 * later trims call discardFirst on that list directly.
 */
package com.zendeno.core.probe.buffer

import com.zendeno.core.model.ProfileEvent as LockEvent
import java.util.AbstractList

class RollingBuffer(private val target: Int, private val threshold: Int) :
  AbstractList<LockEvent>() {
  private var items: MutableList<LockEvent> = ArrayList()

  /**
   * Running total of events dropped by trims; it can be changed only inside this class.
   */
  var discardedCount = 0
    private set

  fun itemAt(index: Int): LockEvent {
    return items[index]
  }

  override fun get(index: Int): LockEvent {
    return itemAt(index)
  }

  fun addItem(element: LockEvent): Boolean {
    items.add(element)
    // once the threshold is reached, drop the oldest items down to the target size
    if (items.size == threshold) {
      // Example: with target 8 and threshold 10, the tenth add discards 2 events and leaves 8. The
      // next trim happens when the count climbs back to 10.
      val discardCount = threshold - target
      discardedCount += discardCount
      if (items is TrimmableList<*>) {
        (items as TrimmableList<LockEvent>).discardFirst(discardCount)
      } else {
        val newItems: TrimmableList<LockEvent> = TrimmableList(threshold)
        for (j in discardCount until items.size) {
          newItems.add(items[j])
        }
        items = newItems
      }
    }
    return true
  }

  override fun add(element: LockEvent): Boolean {
    return addItem(element)
  }

  fun storedSize(): Int {
    return items.size
  }

  override val size: Int
    get() = storedSize()


  fun containsItem(element: LockEvent): Boolean {
    return super.contains(element)
  }

  override fun contains(element: LockEvent): Boolean {
    return containsItem(element)
  }

  fun indexOfItem(element: LockEvent): Int {
    return super.indexOf(element)
  }

  override fun indexOf(element: LockEvent): Int {
    return indexOfItem(element)
  }

  fun lastIndexOfItem(element: LockEvent): Int {
    return super.lastIndexOf(element)
  }

  override fun lastIndexOf(element: LockEvent): Int {
    return lastIndexOfItem(element)
  }

  override fun removeAt(index: Int): LockEvent {
    return super.removeAt(index)
  }

  fun removeItemAt(index: Int): LockEvent {
    return removeAt(index)
  }

  fun removeItem(element: LockEvent): Boolean {
    return super.remove(element)
  }

  override fun remove(element: LockEvent): Boolean {
    return removeItem(element)
  }
}
