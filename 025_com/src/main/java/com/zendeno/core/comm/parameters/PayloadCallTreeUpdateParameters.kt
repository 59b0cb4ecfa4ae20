package com.zendeno.core.comm.parameters

import com.zendeno.core.heap2.ViewFilter

/**
 * Asks a probe for the call tree of its events in the selected threads.
 */
class PayloadCallTreeUpdateParameters : CpuRequestParameters<PayloadCallTreeUpdateParameters>() {
    var probeName: String = ""

    /** Event descriptions to keep; null or empty keeps all events. */
    var payloadSelection: Set<String>? = null

    var viewFilter: ViewFilter? = null
}
