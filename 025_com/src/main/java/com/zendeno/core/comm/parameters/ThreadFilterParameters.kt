package com.zendeno.core.comm.parameters

import com.zendeno.core.calltree.request.CallTreeScope

/**
 * A call tree request restricted to some threads and to one thread state.
 */
abstract class ThreadFilterParameters<T> : CommandParameters<T>() {
    /** Ids of the selected threads; null selects all threads, an empty set none. */
    var threadIds: Set<Long>? = null

    var threadStatus: CallTreeScope = CallTreeScope.RUNNING
}
