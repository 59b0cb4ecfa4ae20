/*
 * Records probe events for the CLASS probe type. It accepts only events whose type equals the load
 * event code, 10.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.event.ProbeEvent
import com.zendeno.core.recording.ProbeSession2 as JfrSnapshot
import com.zendeno.core.recording.ProbeSession.Snapshot as ProbeSession

class ClassDefineProbe(
    snapshot: JfrSnapshot,
    session: ProbeSession?
) : ProbeRecorder(snapshot, session, ProbeType.CLASS) {

    override fun isRelevantEvent(b: ProbeEvent): Boolean = b.getType() == ClassEventSupport.LOAD_EVENT
}
