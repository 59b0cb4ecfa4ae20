/*
 * Connects to a WebSocket on localhost at a given port and bridges its frames to two byte
 * channels. `connect` returns a connection at once, while a background coroutine opens the session
 * with retries, starts the sender and then feeds received frames into `incoming`. The open session
 * is also kept in a field, and callbacks report a failed connection or a closed session.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.ClientFactory
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IdeWebSocketClient {

    /**
     * Both channels are rendezvous channels, so a send suspends until the other side receives.
     */
    internal val outgoing = Channel<ByteMessage>()
    internal val incoming = Channel<ByteMessage>()
    /**
     * Stays null until an attempt succeeds; it is written from the receiver coroutine.
     */
    internal var session: DefaultClientWebSocketSession? = null

    fun connect(
            port: Int,
            scope: CoroutineScope,
            onError: (failureMessage: String, exception: Throwable?) -> Unit,
            onClosed: () -> Unit,
    ): Connection {
        scope.launch(CoroutineName("IDE websocket receiver")) {
            val session = openSessionWithRetry(port, onError, onClosed) ?: return@launch
            // Launched in the caller's scope as a sibling of the receiver, and only once a session
            // exists.
            scope.launch(
                    CoroutineName("IDE websocket sender"),
                    block = SenderLoop(this@IdeWebSocketClient, session),
            )
            // Ends when the session's incoming channel closes; non-data frames such as ping or
            // close are dropped.
            for (message in session.incoming) {
                when (message) {
                    is Frame.Binary -> incoming.send(ByteMessage(message.data))
                    is Frame.Text -> incoming.send(ByteMessage(message.readBytes()))
                    else -> {}
                }
            }
        }
        return ConnectionImpl(this, outgoing, incoming)
    }

    internal suspend fun openSessionWithRetry(
            port: Int,
            onError: (String, Throwable?) -> Unit,
            onClosed: () -> Unit,
    ): DefaultClientWebSocketSession? {
        // Each of the up to 100 attempts builds a new HTTP client.
        repeat(100) {
            try {
                return ClientFactory
                        .createHttpClient { installWebSockets() }
                        .webSocketSession("ws://localhost:$port/socket") { addProtocolHeader() }
                        .also { session ->
                            session.coroutineContext.job.invokeOnCompletion {
                                // Runs whether the job completes normally, fails or is cancelled.
                                onSessionClosed(onClosed, it)
                            }
                            this@IdeWebSocketClient.session = session
                        }
            } catch (e: Exception) {
                withContext(Dispatchers.Default, RetryDelay())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached only after all 100 attempts have thrown.
        onError("Could not connect to the ZendeNo UI", null)
        return null
    }

    private companion object {
        fun WebSockets.Config.configurePing() {
            // Pings go out every 500 ms.
            pingIntervalMillis = 500.milliseconds.inWholeMilliseconds
        }

        fun HttpClientConfig<*>.installWebSockets() =
                install(WebSockets) { configurePing() }

        /**
         * Requests the `zendeno-ide` subprotocol in the handshake.
         */
        fun HttpRequestBuilder.addProtocolHeader() =
                headers.append(HttpHeaders.SecWebSocketProtocol, "zendeno-ide")

        // Notifies the caller once the session's job has completed.
        fun onSessionClosed(onClosed: () -> Unit, e: Throwable?) =
                onClosed()
    }
}
