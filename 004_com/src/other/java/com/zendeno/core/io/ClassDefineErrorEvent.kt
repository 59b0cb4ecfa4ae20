/*
 * Class define error record: a TaggedEvent with zero duration and no tag, whose kind is
 * ClassDefineSettings.ERROR_EVENT_ID.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ClassDefineErrorEvent(
    payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, objectId: Int,
) : TaggedEvent(payload, frame, time, timestamp, 0, objectId, null) {

    override fun getKind(): Int = ClassDefineSettings.ERROR_EVENT_ID
}
