/*
 * Coroutine exception handler for a ProfilerConnection: a WebSocketException starts a reconnect in
 * the connection's scope when a session exists, and any other exception is only printed.
 */
package com.zendeno.integrations.ide

import io.ktor.client.plugins.websocket.WebSocketException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class WebSocketErrorHandler(key: CoroutineExceptionHandler.Key, private val connection: ProfilerConnection) : AbstractCoroutineContextElement(
  key
), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    when {
      exception is WebSocketException -> {
        // Reconnect only if a session exists
        if (connection.session != null)
          // The reconnect runs in a new coroutine because handleException cannot suspend; job
          // becomes null only if reconnect completes without throwing.
          connection.scope.launch {
            connection.reconnect(connection.session)
            connection.job = null
          }
      }
      else -> exception.printStackTrace()
    }
  }
}
