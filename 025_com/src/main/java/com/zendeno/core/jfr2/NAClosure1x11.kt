package com.zendeno.core.jfr2

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that hands the loader's event dispatcher to the sink in one call.
 */
internal class NAClosure1x11(private val sink: ChunkSink,
                             private val agent: JfrSnapshotLoader) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sink.loadThresholds(agent.eventSource)
    }
}
