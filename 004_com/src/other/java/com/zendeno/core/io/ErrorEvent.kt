/*
 * Error record whose message is attribute 0. Its kind, EXCEPTION_ERROR_EVENT_ID, sets it apart
 * from ExceptionEvent.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ErrorEvent(payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, message: String) :
    MessageEvent(payload, frame, time, timestamp, message) {

    override fun getKind(): Int = ExceptionEventIds.EXCEPTION_ERROR_EVENT_ID
}
