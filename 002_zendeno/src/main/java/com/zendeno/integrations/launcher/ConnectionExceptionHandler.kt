/*
 * Handles coroutine failures for a Connection2: a WebSocket error closes the current connection
 * and cancels its job, and any other exception is only printed.
 */
package com.zendeno.integrations.launcher

import io.ktor.client.plugins.websocket.WebSocketException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ConnectionExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val outer: Connection2
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when {
            exception is WebSocketException -> {
                // With no current connection, a WebSocket error is dropped without any cleanup.
                if (outer.connection != null) {
                    // NonCancellable is added so the close and cancel steps still run even though
                    // the failing context may already be cancelled.
                    CoroutineScope(context + NonCancellable).launch {
                        outer.closeConnection(outer.connection)
                        outer.job?.let { it.cancel("Connection error") }
                        // Clearing the reference stops a later error from cancelling the same job
                        // again.
                        outer.job = null
                    }
                }
            }
            else -> exception.printStackTrace()
        }
    }
}
