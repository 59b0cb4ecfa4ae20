package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.event.ProbeEvent
import com.zendeno.core.jfr.JfrSnapshot
import com.zendeno.core.recording.ProbeSession

class ClassDefineProbe(
    snapshot: JfrSnapshot,
    session: ProbeSession?
) : ProbeRecorder(snapshot, session, ProbeType.CLASS) {

    /**
     * Accepts only load events, despite the class name.
     */
    override fun isRelevant(b: ProbeEvent): Boolean = b.getType() == ClassEventSupport.LOAD_EVENT
}
