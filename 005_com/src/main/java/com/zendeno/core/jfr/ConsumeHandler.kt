/*
 * Provides a stateless singleton handler that accepts an event and discards it;
 * SocketHandlerFactory also returns it when capture is disabled.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2

/** No-op handler for socket events that carry neither host nor address. */
internal object ConsumeHandler : (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit {
    /**
     * Forwards to consume, whose body is empty.
     */
    override fun invoke(fields: Array<Any?>, node: CallTreeNode2?, sampler: AbstractSampler, weight: Long, eventTime: Long) =
        consume(fields, node, sampler, weight, eventTime)

    @Suppress("UNUSED_PARAMETER") fun consume(fields: Array<Any?>, node: CallTreeNode2?,
                                              sampler: AbstractSampler, weight: Long, eventTime: Long) {
    }
}
