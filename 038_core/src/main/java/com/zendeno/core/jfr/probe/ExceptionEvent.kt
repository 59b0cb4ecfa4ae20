/*
 * Exception event whose message is its only extra value; the thread id stays 0.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class ExceptionEvent(payload: String, stack: CallTree?, start: Long, time: Long, message: String) :
    TextEvent(payload, stack, start, time, message) {
    override fun getKind(): Int = 10
}
