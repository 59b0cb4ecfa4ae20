package com.zendeno.core.jfr.parameter.allocation

import com.zendeno.core.jfr.parameter.NameFilter
import com.zendeno.core.model.CallTreeNode2

/**
 * Requests the allocation call tree. With the default limit the whole tree is returned as it is;
 * with any other limit the tree is stored for later expand and quick-info requests and returned
 * pruned: root is the tree the client already shows (or null), limit the number of levels kept
 * below the threshold.
 */
class AllocationTreeUpdateParameters @JvmOverloads constructor(
    classFilter: NameFilter?,
    val root: CallTreeNode2?,
    val limit: Int = DEFAULT_LIMIT
) : AllocationParameters<AllocationTreeUpdateParameters>(classFilter) {

    /** A limit of exactly DEFAULT_LIMIT counts as the default, even when passed explicitly. */
    val isDefaultLimit: Boolean
        get() = limit == DEFAULT_LIMIT

    companion object {
        const val DEFAULT_LIMIT = 10000
    }
}
