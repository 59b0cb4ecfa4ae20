/*
 * Class unload event with no thread id (default 0) and no text; the object id becomes the control
 * object id.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class ClassUnloadEvent(payload: String, stack: CallTree?, start: Long, time: Long, objectId: Int) :
    ContextEvent(payload, stack, start, time, controlObjectId = objectId, text = null) {
    override fun getKind(): Int = 11
}
