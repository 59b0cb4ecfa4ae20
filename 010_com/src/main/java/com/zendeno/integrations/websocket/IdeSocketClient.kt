/*
 * Connects to a local websocket server on the given port and bridges it to two in-memory channels.
 * start launches a receiver coroutine and returns a ChannelSocketHandle at once, before any
 * connection exists. The receiver retries the connection, then starts a sender that drains the
 * outgoing channel into binary frames, while it feeds incoming frames into the incoming channel.
 * onClose runs when the session's job completes, and onError runs if every attempt fails.
 */
package com.zendeno.integrations.websocket

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import com.zendeno.integrations.ClientFactory
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IdeSocketClient {
    /**
     * Both channels are unbuffered, so a send suspends until the other side takes the message,
     * including while the connection is still pending.
     */
    private val outgoing = Channel<BinaryMessage>()
    private val incoming = Channel<BinaryMessage>()
    internal var session: DefaultClientWebSocketSession? = null

    fun start(
        port: Int,
        scope: CoroutineScope,
        onError: (String, Throwable?) -> Unit,
        onClose: () -> Unit,
    ): SocketHandle {
        scope.launch(CoroutineName("IDE websocket receiver")) {
            // If connect gives up and returns null, the sender is never started and nothing drains
            // the outgoing channel.
            val ws = connect(port, onError, onClose) ?: return@launch

            scope.launch(CoroutineName("IDE websocket sender")) {
                outgoing.consumeEach { data ->
                    ws.send(Frame.Binary(fin = true, data = data.bytes()))
                }
            }

            // The loop ends when the session's incoming channel closes; frames other than binary
            // or text are dropped.
            for (data in ws.incoming) {
                when (data) {
                    is Frame.Binary -> incoming.send(BinaryMessage(data.data))
                    is Frame.Text -> incoming.send(BinaryMessage(data.readBytes()))
                    else -> {}
                }
            }
        }

        return ChannelSocketHandle(this, outgoing, incoming)
    }

    private suspend fun connect(
        port: Int,
        onError: (String, Throwable?) -> Unit,
        onClose: () -> Unit
    ): DefaultClientWebSocketSession? {
        // The post-decrement allows exactly 100 attempts: the loop runs for values 100 down to 1.
        var retries = 100

        // Keep trying until the UI accepts the connection or the attempts run out
        while (retries-- > 0) {
            try {
                val ws = ClientFactory.createClient { installWebSockets() }
                    .webSocketSession(urlString = "ws://localhost:$port/socket") {
                        headers.append(HttpHeaders.SecWebSocketProtocol, "zendeno-ide")
                    }

                // onClose is tied to the session's job, so it fires however the session ends.
                ws.coroutineContext.job.invokeOnCompletion {
                    onClose()
                }

                session = ws

                return session
            } catch (e: Exception) {
                withContext(Dispatchers.Default, CloseHandler())
            }
        }

        // This is reached only after all 100 attempts have thrown.
        onError("Could not connect to the ZendeNo UI", null)

        return null
    }

    private fun HttpClientConfig<*>.installWebSockets() = install(WebSockets) {
        pingIntervalMillis = 500.toDuration(DurationUnit.MILLISECONDS).inWholeMilliseconds
    }
}
