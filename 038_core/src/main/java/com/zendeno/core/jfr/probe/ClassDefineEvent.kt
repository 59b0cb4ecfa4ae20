/*
 * Class definition event that keeps its thread id, uses the class id as its control object id and
 * carries no text.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class ClassDefineEvent(payload: String, stack: CallTree?, start: Long, time: Long, threadId: Long, classId: Int) :
    ContextEvent(payload, stack, start, time, threadId, classId, null) {
    override fun getKind(): Int = 11
}
