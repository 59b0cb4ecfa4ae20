package com.zendeno.core.comm.parameters

import com.zendeno.core.heap2.ViewFilter

/**
 * Asks a probe for the hot spots of its events, one per event description.
 */
class PayloadHotspotsUpdateParameters : CpuRequestParameters<PayloadHotspotsUpdateParameters>() {
    var probeName: String = ""

    var viewFilter: ViewFilter? = null
}
