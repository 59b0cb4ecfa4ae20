/*
 * Reports a method name as excluded only when the classifier puts it in the COMPACT profile type.
 * With a null classifier, no name is excluded.
 */
package com.zendeno.core.jfr

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.filter.ProfileType
import com.zendeno.core.model.MethodClassifier

internal class CompactExclusionFilter(private val classifier: MethodClassifier?) : FilterProvider {
    override fun isExcluded(it: String): Boolean {
        return classifier?.classify(it) == ProfileType.COMPACT
    }
}
