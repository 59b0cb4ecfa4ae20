package com.zendeno.core.jfr2

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that runs allocation sample collection.
 */
internal class NAClosure1x6(private val agent: JfrSnapshotLoader) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        agent.collectAllocations()
    }
}
