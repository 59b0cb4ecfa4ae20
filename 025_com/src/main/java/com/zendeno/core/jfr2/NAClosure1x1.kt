package com.zendeno.core.jfr2

import it.unimi.dsi.fastutil.ints.IntArrayList as CounterArray
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that runs the telemetry collection and publishes the resulting pair
 * through the shared reference.
 */
internal class NAClosure1x1(private val ref: AtomicReference<Pair<CounterArray, CounterArray>?>,
                            private val agent: JfrSnapshotLoader) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is passed through to collectTelemetry, so its work runs under the caller's
        // coroutine scope.
        ref.set(agent.sampleRecorder.collectTelemetry(scope))
    }
}
