package com.zendeno.core.jfr2

import com.zendeno.core.paging.PagedList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that collects monitor-enter data for the given paged list and stores the
 * Boolean outcome.
 */
internal class NAClosure1x10(private val ref: AtomicReference<Boolean?>,
                             private val agent: JfrSnapshotLoader,
                             private val pagedList: PagedList) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The reference is set only after collection returns; if it throws, the previous value
        // stays in place.
        ref.set(agent.collectMonitorEnters(pagedList))
    }
}
