/*
 * Event carrying a control object id and an optional tag string. The id replaces the base value of
 * 0, and the tag is attribute 0, with null at other indexes or when no tag was given.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

abstract class TaggedEvent(
    payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, duration: Long, private val objectId: Int,
    private val tag: String?,
) :
    BaseProbeEvent(payload, frame, time, timestamp, duration) {

    override fun getControlObjectId() = objectId

    open fun tagAt(i: Int) = if (i == 0) tag else null

    override fun valueAt(i: Int): Any? = tagAt(i)
}
