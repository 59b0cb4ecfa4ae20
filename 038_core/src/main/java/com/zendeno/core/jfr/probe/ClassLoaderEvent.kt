/*
 * Class loader event with no thread id, so the default 0 applies; with no text passed, valueAt(0)
 * is always null.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class ClassLoaderEvent(payload: String, stack: CallTree?, start: Long, time: Long, objectId: Int) :
    ContextEvent(payload, stack, start, time, controlObjectId = objectId, text = null) {
    override fun getKind(): Int = 12
}
