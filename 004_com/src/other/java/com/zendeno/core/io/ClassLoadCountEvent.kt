/*
 * Class load record with zero duration and no tag, so valueAt(0) is null; its kind is
 * ClassDefineSettings.LOAD_EVENT_ID.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ClassLoadCountEvent(
    payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, objectId: Int,
) : TaggedEvent(payload, frame, time, timestamp, 0, objectId, null) {

    override fun getKind(): Int = ClassDefineSettings.LOAD_EVENT_ID
}
