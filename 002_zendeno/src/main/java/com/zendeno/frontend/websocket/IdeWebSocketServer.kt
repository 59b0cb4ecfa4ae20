/*
 * Runs a loopback-only WebSocket server that exposes its client as a ChannelConnection of binary
 * frames. Binary messages from the socket go into an unbounded byte queue. A coroutine then hands
 * each one to the outbound channel, which the connection receives from. Frames the connection
 * sends go into inbound, and a writer coroutine started for each opened socket sends them over
 * that socket. Closing the connection cancels that writer and stops the server.
 */
package com.zendeno.frontend.websocket

import com.zendeno.integrations.launcher.ChannelConnection
import com.zendeno.integrations.launcher.Frame
import io.ktor.http.HttpHeaders
import io.ktor.util.moveToByteArray
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

/**
 * Internal implementation of a web socket server for IDE communication
 */
internal class IdeWebSocketServer(
    port: Int,
) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1) {
    /**
     * The supervisor job keeps a failed writer or forwarder from cancelling the other coroutines
     * in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("IDE web socket server [port $port]"))

    private val inbound = Channel<Frame>(capacity = Channel.UNLIMITED)
    /**
     * This is a rendezvous channel, so each send waits until the connection's receiver takes the
     * frame.
     */
    private val outbound = Channel<Frame>()

    private var job: Job? = null
    private var socket: WebSocket? = null

    /**
     * It is unbounded so the socket callback thread can hand off bytes with trySend without
     * blocking.
     */
    private val frames = Channel<ByteArray>(capacity = Channel.UNLIMITED)

    fun openConnection(): ChannelConnection {
        start()
        // Forwards received binary messages to the receiving side of the connection
        scope.launch(CoroutineName("ws-inbound")) {
            for (bytes in frames) {
                outbound.send(Frame(bytes))
            }
        }
        return ChannelServerConnection(inbound, outbound)
    }

    override fun onWebsocketHandshakeReceivedAsServer(
        webSocket: WebSocket,
        draft: Draft?,
        request: ClientHandshake,
    ): ServerHandshakeBuilder {
        socket = webSocket

        val builder = super.onWebsocketHandshakeReceivedAsServer(webSocket, draft, request)

        // A missing or different subprotocol header rejects the handshake with a protocol-error
        // close code, and accepted clients get the same value echoed back.
        if (request.getFieldValue(HttpHeaders.SecWebSocketProtocol) != "zendeno-ide") {
            throw InvalidDataException(CloseFrame.PROTOCOL_ERROR)
        }

        builder.put(HttpHeaders.SecWebSocketProtocol, "zendeno-ide")

        return builder
    }

    /**
     * consume cancels inbound when the loop ends or fails, so sends to the connection fail once
     * the writer has been cancelled.
     */
    private fun launchSocketWriter(socket: WebSocket) = scope.launch {
        inbound.consume {
            for (msg in this) {
                socket.send(msg.bytes)
            }
        }
    }

    override fun onStart() {
    }

    /**
     * job keeps only the writer of the most recently opened socket.
     */
    override fun onOpen(webSocket: WebSocket, request: ClientHandshake) {
        job = launchSocketWriter(webSocket)
    }

    override fun onClose(webSocket: WebSocket, code: Int, reason: String?, remote: Boolean) {
    }

    override fun onMessage(webSocket: WebSocket, message: String?) {
    }

    override fun onMessage(webSocket: WebSocket, message: ByteBuffer?) {
        // Null payloads are dropped; otherwise the buffer's remaining bytes are copied out.
        frames.trySend(message?.moveToByteArray() ?: return)
    }

    override fun onError(webSocket: WebSocket, ex: Exception) {
        ex.printStackTrace()
    }

    inner class ChannelServerConnection(
        sender: SendChannel<Frame>,
        receiver: ReceiveChannel<Frame>,
    ) : ChannelConnection(sender, receiver) {
        override suspend fun close() {
            job?.cancel()
            stop()
        }

        /**
         * This is false until a handshake has recorded a socket.
         */
        override val isOpen: Boolean
            get() = socket?.isOpen == true
    }
}
