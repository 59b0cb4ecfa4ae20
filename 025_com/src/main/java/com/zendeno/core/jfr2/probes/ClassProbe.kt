package com.zendeno.core.jfr2.probes

import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.jfr.probes.ControlObjectEvent
import com.zendeno.core.jfr2.SnapshotSession
import com.zendeno.core.model.ClassControlObject

/**
 * The class probe: class load (type 10) and unload (type 11) events; the class loaders are its
 * control objects.
 */
class ClassProbe(
    session: SnapshotSession,
    events: List<ControlObjectEvent>,
    private val classControlObjects: List<ClassControlObject>
) : Probe<ControlObjectEvent>(session, events, ProbeType.CLASS) {
    override fun accumulate(event: ControlObjectEvent, counts: IntArray) {
        when (event.getTypeId()) {
            10 -> counts[0]++
            11 -> counts[1]++
        }
    }

    override fun getControlObjects(): List<Any> = classControlObjects

    /**
     * Only load events make up the call tree and the hot spots.
     */
    override fun accepts(event: ControlObjectEvent): Boolean = event.getTypeId() == 10
}
