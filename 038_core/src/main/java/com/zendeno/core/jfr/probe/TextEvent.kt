/*
 * Base for events that carry a message. The thread id is never passed and stays 0, and the message
 * is the only value, at index 0.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal abstract class TextEvent(payload: String, stack: CallTree?, start: Long, time: Long, private val message: String) :
    JfrEvent(payload, stack, start, time) {

    fun messageAt(index: Int) = when (index) {
        0 -> message
        else -> null
    }

    override fun valueAt(index: Int) = messageAt(index)
}
