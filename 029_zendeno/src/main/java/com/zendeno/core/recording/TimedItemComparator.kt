/*
 * Orders TimedEntry values by ascending getTimestamp.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.TimedEntry

class TimedItemComparator<T> : Comparator<TimedEntry> {
    override fun compare(first: TimedEntry, second: TimedEntry): Int = compareValues(first.getTimestamp(), second.getTimestamp())
}
