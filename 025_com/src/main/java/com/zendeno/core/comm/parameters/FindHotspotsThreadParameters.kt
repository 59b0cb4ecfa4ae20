package com.zendeno.core.comm.parameters

import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.model.ObjectLocation

/**
 * Asks which of the selected threads contain the selected hot spot back trace.
 */
class FindHotspotsThreadParameters : ThreadFilterParameters<FindHotspotsThreadParameters>() {
    /** The hot spot first, then the back trace to the selected node. */
    var selection: List<ObjectLocation> = emptyList()

    var unprofiledClassesHandling: UnprofiledHandling = UnprofiledHandling.SEPARATE

    /** Whether the back traces of the hot spots are built. */
    var hotspotType: Boolean = true
}
