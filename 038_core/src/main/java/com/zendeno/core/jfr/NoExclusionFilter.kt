package com.zendeno.core.jfr

import com.zendeno.core.filter.FilterProvider

/**
 * Shared stateless filter that keeps every class.
 */
internal object NoExclusionFilter : FilterProvider {
    override fun isExcluded(it: String): Boolean = false
}
