package com.zendeno.core.comm.parameters

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.ProfileFilters
import com.zendeno.core.model.ObjectLocation

/**
 * Base of the requests that ask for a call tree: how the tree is aggregated, which subtrees are
 * removed from it and which subtree is selected. T is the concrete request type.
 */
abstract class CommandParameters<T> : ObjectReadable {
    var aggregationLevel: AggregationLevel = AggregationLevel.METHOD

    /** Subtrees removed from the tree; null or empty removes nothing. */
    var callTreeFilter: ProfileFilters? = null

    /** Path from the root to the selected subtree; null or empty selects the whole tree. */
    var subTreePath: List<ObjectLocation>? = null
}
