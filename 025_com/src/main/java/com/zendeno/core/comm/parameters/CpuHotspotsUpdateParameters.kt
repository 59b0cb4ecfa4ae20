package com.zendeno.core.comm.parameters

import com.zendeno.core.calltree.request.UnprofiledHandling

/**
 * Request for the CPU hot spots, calculated from the call tree the inherited settings describe.
 */
class CpuHotspotsUpdateParameters : CpuRequestParameters<CpuHotspotsUpdateParameters>() {
    var unprofiledClassesHandling: UnprofiledHandling = UnprofiledHandling.SEPARATE

    /** Whether the back traces of the hot spots are built. */
    var hotspotType: Boolean = true

    /** More than one hot spot is selected. */
    var isMultipleSelection: Boolean = false

    /** Method id of the selected hot spot. */
    var methodId: Long = 0L
}
