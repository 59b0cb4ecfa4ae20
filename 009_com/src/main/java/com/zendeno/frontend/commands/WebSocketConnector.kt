/*
 * Runs a WebSocket server bound to the loopback address with one decoder thread, and bridges an
 * IDE client to a two-channel Connection. openSession starts the server and returns that
 * Connection. When a client opens, a coroutine sends each message placed on `incoming` to the
 * socket, and each binary frame received is wrapped and put on `outgoing`. Closing the session
 * cancels the sender and stops the server.
 */
package com.zendeno.frontend.commands

import com.zendeno.integrations.serialization.BinaryMessage
import com.zendeno.integrations.serialization.Connection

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
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

class WebSocketConnector(
    port: Int,
) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1)
{
    
    /**
     * SupervisorJob keeps one failed send or enqueue coroutine from cancelling the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("IDE web socket server [port $port]"))
    
    /**
     * The channel is unbounded, so writers never suspend while no client is connected, and
     * messages wait until a sender drains them.
     */
    private val incoming = Channel<BinaryMessage>(Channel.UNLIMITED)
    /**
     * The channel is rendezvous, so each enqueue coroutine stays suspended until a reader takes
     * its message from the Connection.
     */
    private val outgoing = Channel<BinaryMessage>(Channel.RENDEZVOUS)
    
    /**
     * Holds the sender of the most recently opened client, and only this job is cancelled on
     * close.
     */
    private var socketJob: Job? = null
    
    fun openSession(): Connection
    {
        start()
        return IdeSession(incoming, outgoing)
    }
    
    // only clients that request the "zendeno-ide" subprotocol are accepted
    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft?,
        request: ClientHandshake): ServerHandshakeBuilder
    {
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft,
            request).apply {
            // The header must equal "zendeno-ide" exactly; a list of several subprotocols is
            // rejected.
            if (request.getFieldValue(HttpHeaders.SecWebSocketProtocol) != "zendeno-ide") {
                // Throwing here makes the library reject the handshake, so onOpen never runs for
                // that client.
                throw InvalidDataException(CloseFrame.PROTOCOL_ERROR)
            }
            put(HttpHeaders.SecWebSocketProtocol, "zendeno-ide")
        }
    }
    
    private fun launchSender(socket: WebSocket): Job
    {
        return scope.launch {
            // consumeEach cancels the channel when this coroutine ends, including by cancellation.
            incoming.consumeEach { msg: BinaryMessage ->
                socket.send(msg.bytes())
            }
        }
    }
    
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake)
    {
        socketJob = launchSender(conn)
    }
    
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean)
    {
    }
    
    override fun onMessage(conn: WebSocket, message: String?)
    {
        // text messages are ignored
    }
    
    override fun onMessage(conn: WebSocket, message: ByteBuffer?)
    {
        message?.let {
            // moveToByteArray copies the frame's remaining bytes and advances the buffer's
            // position.
            enqueueBytes(it.moveToByteArray())
        }
    }
    
    private fun enqueueBytes(bytes: ByteArray): Job
    {
        // A coroutine for each frame keeps the socket's read thread from blocking on the
        // rendezvous send.
        return scope.launch {
            outgoing.send(BinaryMessage(bytes))
        }
    }
    
    override fun onError(conn: WebSocket, ex: Exception)
    {
        ex.printStackTrace()
    }
    
    private inner class IdeSession(incoming: Channel<BinaryMessage>, outgoing: Channel<BinaryMessage>) : Connection(incoming,
        outgoing)
    {
        
        override fun close()
        {
            // cancel() only signals the sender, and stop() then closes the connections and shuts
            // the server down.
            socketJob?.cancel()
            stop()
        }
        
    }
    
}
