/*
 * Call-tree node that totals allocated bytes per allocated type. Its create override returns this
 * subclass.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import org.openjdk.jmc.common.IMCType

class CountingCallTreeNode(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {
    /**
     * Stays null until the first addAllocation, so nodes without allocations hold no map.
     */
    var statsByType: HashMap<IMCType, AllocationCount>? = null

    override fun create(methodId: Long, lineNumber: Short) = CountingCallTreeNode(methodId, lineNumber)

    fun addAllocation(type: IMCType, bytes: Long) {
        if (statsByType == null) {
            statsByType = HashMap()
        }
        statsByType!!.getOrPut(type) { AllocationCount() }.addBytes(bytes)
    }
}
