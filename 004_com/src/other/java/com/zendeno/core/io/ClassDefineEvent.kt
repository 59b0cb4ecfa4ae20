/*
 * Class define record with a duration and a control object id. The initiating class loader name is
 * stored as its tag, so valueAt(0) returns that name.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ClassDefineEvent(
    payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, duration: Long, objectId: Int,
    initiatingClassLoader: String,
) : TaggedEvent(payload, frame, time, timestamp, duration, objectId, initiatingClassLoader) {

    override fun getKind(): Int = ClassDefineSettings.DEFINE_EVENT_ID
}
