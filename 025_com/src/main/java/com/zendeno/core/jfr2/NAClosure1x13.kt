package com.zendeno.core.jfr2

import com.zendeno.core.jfr.probes.IoProbeEvent as IoEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that collects file I/O for the given entries and stores the Boolean
 * outcome.
 */
internal class NAClosure1x13(private val ref: AtomicReference<Boolean?>,
                             private val agent: JfrSnapshotLoader,
                             private val entries: MutableList<IoEvent>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The reference is set only after collection returns; if it throws, the previous value
        // stays in place.
        ref.set(agent.collectFileEvents(entries))
    }
}
