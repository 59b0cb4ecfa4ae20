/*
 * Provides a stateless singleton handler that discards each event; MonitorHandlerFactory returns
 * it for disabled, unsupported or incomplete events.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2

internal object IgnoreHandler : (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit {
    /**
     * Forwards all five arguments to ignore, which does nothing.
     */
    override fun invoke(fields: Array<Any?>, node: CallTreeNode2?, sampler: AbstractSampler, weight: Long, eventTime: Long) =
        ignore(fields, node, sampler, weight, eventTime)

    @Suppress("UNUSED_PARAMETER") fun ignore(fields: Array<Any?>, node: CallTreeNode2?, sampler: AbstractSampler,
                                             weight: Long, eventTime: Long) {
        // Ignore this event.
    }
}
