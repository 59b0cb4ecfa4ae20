/*
 * A singleton filter provider that never excludes any name.
 */
package com.zendeno.core.jfr

import com.zendeno.core.calltree.FilterProvider

internal object NoExclusionFilter : FilterProvider {
    override fun isExcluded(it: String): Boolean = false
}
