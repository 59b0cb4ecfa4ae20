/*
 * Opens a WebSocket to a local UI server and bridges it to two BinaryMessage channels. connect
 * starts a receiver coroutine that opens the session, starts a sender coroutine running
 * SenderLoop, then pushes each received frame into incoming. The caller gets a ConnectionImpl over
 * the same channels at once, before the session exists.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.createHttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.http.HttpHeaders
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IdeConnection2 {
  /**
   * Both channels are unbuffered, so a send suspends until the other side receives it.
   */
  internal val outgoing = Channel<BinaryMessage>()
  internal val incoming = Channel<BinaryMessage>()
  internal var session: WebSocketSession? = null

  fun connect(port: Int, scope: CoroutineScope, onError: (text: String, cause: Throwable?) -> Unit): Connection2 {
    scope.launch(CoroutineName("IDE websocket receiver")) {
      val session = openSession(scope,port,onError) ?: return@launch
      scope.launch(CoroutineName("IDE websocket sender"), block = SenderLoop(this@IdeConnection2, session))

      // Forward every received frame to the incoming channel
      for (frame in session.incoming) {
        val data = frame.readBytes()
        val msg = BinaryMessage(data)
        // A slow consumer of incoming stops further frames from being read, because send waits
        // here.
        this@IdeConnection2.incoming.send(msg)
      }
    }

    // Returned before the session opens; if every attempt fails, onError is called and the
    // receiver coroutine ends.
    return ConnectionImpl(scope, this, this.outgoing, this.incoming)
  }

  /**
   * @return null, if connection failed
   */
  internal suspend fun openSession(scope: CoroutineScope, port: Int, onError: (text: String, cause: Throwable?) -> Unit): WebSocketSession? {
    // Retry N times
    val N = 100
    // Up to 100 attempts, each with a new client; a thrown exception leads to a DelayStep wait
    // before the next try.
    for (i in 0 until N) {
      try {
        val client = createHttpClient {
          installWebSockets(this)
        }
        return client.webSocketSession("ws://localhost:$port/socket") {
          addProtocolHeader(this)
        }
      }
      catch (e: Exception) {
        withContext(Dispatchers.Default, DelayStep())
      }
    }

    onError("Could not connect to the ZendeNo UI", null)
    return null
  }

  private fun installWebSockets(config: HttpClientConfig<*>) {
    config.install(WebSockets)
  }

  private fun addProtocolHeader(builder: HttpRequestBuilder) {
    builder.headers {
      // The server must accept the "zendeno-ide" subprotocol for the handshake to be requested
      // this way.
      append(HttpHeaders.SecWebSocketProtocol, "zendeno-ide") // Sub protocol
    }
  }
}
