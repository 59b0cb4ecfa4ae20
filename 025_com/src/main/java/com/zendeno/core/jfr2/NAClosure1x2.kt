package com.zendeno.core.jfr2

import com.zendeno.core.model.ClassControlObject
import com.zendeno.core.jfr.probes.ControlObjectEvent as ClassEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that passes the class events and the mutable control map to
 * collectClassLoads.
 */
internal class NAClosure1x2(private val agent: JfrSnapshotLoader,
                            private val events: MutableList<ClassEvent>,
                            private val controls: HashMap<String, ClassControlObject>) : suspend (CoroutineScope) -> Unit {
    /**
     * Nothing is returned, so any result must come back through the controls map handed to
     * collectClassLoads.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        agent.collectClassEvents(events, controls)
    }
}
