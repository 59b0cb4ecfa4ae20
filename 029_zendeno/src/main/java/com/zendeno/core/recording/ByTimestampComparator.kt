/*
 * Orders class-count entries by ascending getId; both arguments must be non-null or the !! throws.
 */
package com.zendeno.core.recording

import com.zendeno.core.data.ClassCountData

class ByTimestampComparator<T> : Comparator<ClassCountData.Entry> {
    override fun compare(e1: ClassCountData.Entry?, e2: ClassCountData.Entry?): Int = compareValues(e1!!.getId(), e2!!.getId())
}
