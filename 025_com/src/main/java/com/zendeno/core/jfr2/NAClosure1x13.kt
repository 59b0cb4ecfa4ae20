package com.zendeno.core.jfr2

import com.zendeno.core.jfr2.model.ChunkEntry
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that collects file I/O for the given entries and stores the Boolean
 * outcome.
 */
internal class NAClosure1x13(private val ref: AtomicReference<Boolean?>,
                             private val agent: JfrSnapshotLoader,
                             private val entries: List<ChunkEntry>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The reference is set only after collection returns; if it throws, the previous value
        // stays in place.
        ref.set(agent.collectFileIO(entries))
    }
}
