/*
 * A filter provider that reports every path as not excluded.
 */
package com.zendeno.core.recording

import com.zendeno.core.calltree.FilterProvider

internal object NeverExcluded : FilterProvider {
    override fun isExcluded(path: String): Boolean = false
}
