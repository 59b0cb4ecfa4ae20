package com.zendeno.core.jfr2

import com.zendeno.core.jfr.probes.TextEvent as ChunkEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that runs exception collection over the given chunk handles.
 */
internal class NAClosure1x3(private val agent: JfrSnapshotLoader,
                            private val handles: MutableList<ChunkEntry>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        agent.collectExceptions(handles)
    }
}
