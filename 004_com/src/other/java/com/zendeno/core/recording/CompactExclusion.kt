/*
 * Filters paths by the state the mode resolver reports for them.
 */
package com.zendeno.core.recording

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.events.ModeResolver
import com.zendeno.core.events.ProfiledState

/**
 * Only excludes compact API classes.
 */
internal class CompactExclusion(private val resolver: ModeResolver?)  : FilterProvider {
    /**
     * With a null resolver the comparison is null against COMPACT, so nothing is excluded.
     */
    override fun isExcluded(path: String): Boolean = resolver?.resolve(path) == ProfiledState.COMPACT
}
