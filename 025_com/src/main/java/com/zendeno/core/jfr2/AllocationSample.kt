/*
 * A call tree node that also tallies allocated bytes and sample counts for each allocated type.
 * createNode returns this same class, so any node built through it can record allocations too.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.IMCType

class AllocationSample(methodId: Long, lineNumber: Short) : CallTree(methodId, lineNumber) {
    var allocations: HashMap<IMCType, AllocationCount>? = null

    // The map is created on the first recorded allocation
    fun recordAllocation(type: IMCType, bytes: Long) {
        // The map stays null for nodes that never record an allocation.
        val map = allocations ?: HashMap<IMCType, AllocationCount>().also { allocations = it }
        map.getOrPut(type) { AllocationCount() }.addAllocation(bytes)
    }

    override fun createNode(methodId: Long, lineNumber: Short): AllocationSample {
        return AllocationSample(methodId, lineNumber)
    }
}
