/*
 * Event with zero duration that exposes one message as attribute 0. valueAt returns the message at
 * index 0 and null at every other index.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

abstract class MessageEvent(payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, private val message: String) :
    BaseProbeEvent(payload, frame, time, timestamp, 0) {

    open fun messageAt(i: Int) = if (i == 0) message else null

    override fun valueAt(i: Int): Any? = messageAt(i)
}
