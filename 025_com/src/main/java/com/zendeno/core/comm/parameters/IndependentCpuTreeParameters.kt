package com.zendeno.core.comm.parameters

import com.zendeno.core.heap2.ViewFilter

/**
 * CPU call tree request that brings its own view filter instead of the session's.
 */
class IndependentCpuTreeParameters : CpuRequestParameters<IndependentCpuTreeParameters>() {
    var viewFilter: ViewFilter? = null
}
