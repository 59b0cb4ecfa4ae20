/*
 * Call tree node that also keeps a sample count and creates its children as SampleNodes; update
 * overwrites value, count and sampleCount, then subtracts extraCount.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2

class SampleNode(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {

    var sampleCount: Int = 0

    fun createNode2(l: Long, s: Short): SampleNode = SampleNode(l, s)

    override fun createNode(l: Long, s: Short): CallTreeNode2 = createNode2(l, s)

    fun update(value: Long, count: Int, childCount: Int, extraCount: Int) {
        this.value = value
        this.count = count
        this.sampleCount = childCount
        subtractValue(extraCount)
    }
}
