package com.zendeno.core.io

import com.zendeno.core.events.CallTree

class ClassDefineErrorEvent(
    payload: String, frame: CallTree?, time: Long, timestamp: Long, objectId: Int,
) : TaggedEvent(payload, frame, time, timestamp, 0, objectId, null) {

    /**
     * Kind 11 is the same value as ClassEventIds.CLASS_ERROR_EVENT_ID.
     */
    override fun getKind(): Int = ClassDefineSettings.ERROR_EVENT_ID
}
