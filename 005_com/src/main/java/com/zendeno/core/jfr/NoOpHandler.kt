/*
 * A singleton five-argument handler that discards every row; NoOpHandlerFactory returns it for
 * every event type.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2

internal object NoOpHandler : Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> {
    override fun invoke(
        row: Array<Any?>, stack: CallTreeNode2?, thread: AbstractSampler, timestamp: Long, duration: Long,
    ) {}
}
