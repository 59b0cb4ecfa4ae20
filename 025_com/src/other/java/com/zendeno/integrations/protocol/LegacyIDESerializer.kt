/*
 * Runs the legacy handshake and then exchanges commands over a socket using Java object streams,
 * from either end: the IDE side calls initFromIDE and the other side calls initFromZendeNo. Both
 * methods store their streams in fields that writeCommand and readCommand need, so one of them
 * must run first or those calls fail with an error. The IDE sends the protocol version and waits
 * for a Boolean verdict. On a match it sends the two capability flags, which the other side turns
 * into a Capabilities object.
 */
package com.zendeno.integrations.protocol

import com.zendeno.integrations.serialization.IdeSerializer
import com.zendeno.integrations.serialization.InitFailedException
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.Socket

/**
 * Serializer for the legacy protocol, which exchanges Java-serialized objects over the socket.
 */
class LegacyIDESerializer : IdeSerializer {
    private var socketIn : ObjectInputStream? = null
    private var socketOut : ObjectOutputStream? = null

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        // The output stream is created before the input stream here, while initFromZendeNo does
        // the reverse; an ObjectInputStream constructor blocks until the peer's stream header
        // arrives, and this opposite order lets both ends get past it.
        val socketOut = ObjectOutputStream(socket.getOutputStream())
        val socketIn = ObjectInputStream(socket.getInputStream())
        this.socketIn = socketIn
        this.socketOut = socketOut

        socketOut.writeObject(PROTOCOL_VERSION)

        val protocolVersionsMatch = socketIn.readObject() as Boolean
        if (!protocolVersionsMatch) return false

        socketOut.writeObject(capabilities.isSourceNavigation)
        socketOut.writeObject(capabilities.isBytecodeNavigation)
        return true
    }

    override fun initFromZendeNo(socket: Socket): Capabilities {
        val socketIn = ObjectInputStream(socket.getInputStream())
        val socketOut = ObjectOutputStream(socket.getOutputStream())
        this.socketIn = socketIn
        this.socketOut = socketOut

        try {
            val protocolVersion = socketIn.readObject()
            if (protocolVersion != PROTOCOL_VERSION) {
                // The mismatch verdict is flushed before throwing, so the IDE side reads false
                // instead of waiting.
                socketOut.writeObject(false)
                socketOut.flush()
                throw InitFailedException()
            }
            socketOut.writeObject(true)
            socketOut.flush()

            val hasSourceNavigation = socketIn.readObject() as Boolean
            val hasBytecodeNavigation = socketIn.readObject() as Boolean
            return Capabilities(0, hasSourceNavigation, hasBytecodeNavigation)

        } catch (e: IOException) {
            throw InitFailedException()
        } catch (e: ClassNotFoundException) {
            throw InitFailedException()
        }
    }

    override fun writeCommand(command: Command) {
        val socketOut = socketOut ?: error("socketOut not ready")

        // Commands that have no legacy request form are dropped without being sent.
        when (val request = command.toLegacyRequest()) {
            null -> { /* ignore */ }
            else -> {
                socketOut.writeObject(request)
            }
        }
    }

    override fun readCommand(): Command? {
        val socketIn = socketIn ?: error("socketIn not ready")
        val request = socketIn.readObject()
        // Any object that is not an AbstractRequest yields null rather than an error.
        return when (request) {
            is AbstractRequest -> request.toCommand()
            else -> null
        }
    }

    override fun getZendeNoArguments(port: Int): List<String> {
        return listOf(CONNECT_PARAMETER, port.toString())
    }

    companion object {
        private const val PROTOCOL_VERSION = 5
        const val CONNECT_PARAMETER = "-connect"
    }
    override fun invalidateClassCache(ids: Collection<Long>) { }
}
