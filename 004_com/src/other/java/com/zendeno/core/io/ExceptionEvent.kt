/*
 * Exception record whose message is attribute 0. Its kind, EXCEPTION_EVENT_ID, sets it apart from
 * ErrorEvent.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ExceptionEvent(payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, message: String) :
    MessageEvent(payload, frame, time, timestamp, message) {

    override fun getKind(): Int = ExceptionEventIds.EXCEPTION_EVENT_ID
}
