/*
 * A call tree node that also keeps per-type counts, with one counter per type that is created on
 * first use.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import org.openjdk.jmc.common.IMCType

class MethodFrame(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {
    var countsByType: HashMap<IMCType, FrameCounter>? = null

    fun addCount(type: IMCType, count: Long) {
        // The map is created only when the first count arrives, so a frame with no counts keeps
        // null.
        val counts = countsByType ?: HashMap<IMCType, FrameCounter>().also { countsByType = it }
        counts.getOrPut(type) { FrameCounter() }
            .add(count)
    }

    /**
     * Returns a MethodFrame, so nodes created through this method keep the per-type counts.
     */
    override fun create(l: Long, s: Short): CallTreeNode2 = create2(l, s)
    fun create2(l: Long, s: Short): MethodFrame = MethodFrame(l, s)
}
