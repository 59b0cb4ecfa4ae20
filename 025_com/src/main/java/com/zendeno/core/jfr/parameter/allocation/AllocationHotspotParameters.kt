package com.zendeno.core.jfr.parameter.allocation

import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.jfr.parameter.NameFilter
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.heap2.ViewFilter

/**
 * Requests the allocation hot spots. hotspotType tells whether the back traces below each hot spot
 * are tracked; methodFilter, when set, decides which methods count as profiled; hotspotLimit caps the
 * number of hot spots, 0 meaning no cap. Raw hot spots are returned whole; otherwise the hot spot
 * tree is stored for later expand requests and returned pruned against sortOrder, the hot spot tree
 * the client already shows (or null).
 */
class AllocationHotspotParameters(
    classFilter: NameFilter?,
    val unprofiledClassesHandling: UnprofiledHandling,
    val hotspotType: Boolean,
    val methodFilter: ViewFilter?,
    val hotspotLimit: Int,
    val isRawHotspots: Boolean,
    val sortOrder: CallTreeNode2?
) : AllocationParameters<AllocationHotspotParameters>(classFilter)
