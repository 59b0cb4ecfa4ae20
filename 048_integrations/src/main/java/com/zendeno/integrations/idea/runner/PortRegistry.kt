/*
 * Hands out local ports for profiling runs and caches one per settings or parameters object in
 * weak maps, so the same object keeps its port until it is collected. A search for a free port
 * always runs ahead on a pooled thread, and each take waits for it. Null keys always get a fresh
 * port.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.application.ApplicationManager
import com.zendeno.integrations.protocol.Connector
import java.util.WeakHashMap
import java.util.concurrent.Callable
import java.util.concurrent.Future

private val parameterPorts = WeakHashMap<JavaParameters?, Int>()

private val runnerPorts = WeakHashMap<ZendeNoRunnerSettings?, Int>()

// The next free port is searched in the background so it is ready when needed
private var portFuture: Future<Int> = startPortSearch()

fun portFor(settings: ZendeNoRunnerSettings?): Int = portFor(settings, runnerPorts)

fun portFor(parameters: JavaParameters?): Int = portFor(parameters, parameterPorts)

fun <T> portFor(o: T?, cache: MutableMap<T, Int>): Int {
    return if (o != null) {
        cache.getOrPut(o) {
            takePort()
        }
    } else takePort()
}

private fun takePort(): Int = try {
    portFuture.get()
} finally {
    // This is in finally so that a new search starts even when get() throws, and later callers do
    // not keep getting the same failed future.
    portFuture = startPortSearch()
}

private fun startPortSearch(): Future<Int> = ApplicationManager.getApplication().executeOnPooledThread(Callable {
    Connector.findUnusedPort()
})
