package com.zendeno.core.comm.parameters

import com.zendeno.core.model.ObjectLocation

/**
 * Asks which of the selected threads contain the selected call tree path.
 */
class FindCallTreeThreadParameters : ThreadFilterParameters<FindCallTreeThreadParameters>() {
    /** Path from the root to the selected node. */
    var selection: List<ObjectLocation> = emptyList()
}
