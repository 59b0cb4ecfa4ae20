/*
 * Call tree node that also keeps sample counts per IMCType, allocating the map only when the first
 * count arrives.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.common.IMCType

class FrameTypeCounts(
    methodId: Long, lineNumber: Short
) : CallTreeNode2(methodId, lineNumber) {
    var countsByType: HashMap<IMCType, SampleCounter>? = null

    fun addCount(type: IMCType, sampleCount: Long) {
        (countsByType ?: HashMap<IMCType, SampleCounter>().also {
            countsByType = it
        }).getOrPut(type){ SampleCounter() }.let{ it.add(sampleCount) }
    }

    /**
     * Overriding makes nodes built through createNode this subclass too.
     */
    override fun createNode(methodId: Long, lineNumber: Short): FrameTypeCounts {
        return FrameTypeCounts(
            methodId, lineNumber
        )
    }
}
