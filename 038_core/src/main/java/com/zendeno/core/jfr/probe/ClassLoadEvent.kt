/*
 * Class load event that keeps its thread id and uses the object id as its control object id; the
 * initiating loader string is its only text, returned by valueAt(0).
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class ClassLoadEvent(payload: String, stack: CallTree?, start: Long, time: Long, threadId: Long,
                     objectId: Int, initiatingClassLoader: String) :
    ContextEvent(payload, stack, start, time, threadId, objectId, initiatingClassLoader) {
    override fun getKind(): Int = 10
}
