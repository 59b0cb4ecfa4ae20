/*
 * Base for class events that adds a control object id and one optional text, exposed only at index
 * 0.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * threadId has a default but comes before required parameters, so subclasses that omit it must
 * pass the later arguments by name.
 */
internal abstract class ContextEvent(payload: String, stack: CallTree?, start: Long, time: Long, threadId: Long = 0, private val controlObjectId: Int, private val text: String?) :
    JfrEvent(payload, stack, start, time, threadId) {

    override fun getControlObjectId(): Int {
        return controlObjectId
    }

    fun textAt(index: Int) = when ( index ) {
        0 -> text
        else -> null
    }

    override fun valueAt(index: Int) = textAt(index)
}
