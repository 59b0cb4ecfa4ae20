/*
 * Runs a connection handshake and then exchanges commands over a socket using Java object streams.
 * One peer calls initFromIDE and the other calls initFromZendeNo; each stores its streams, and
 * only then can writeCommand and readCommand convert between Command objects and legacy requests.
 * The IDE side sends the protocol version, waits for a Boolean verdict, then sends two capability
 * flags, which the other side reads after answering.
 */
package com.zendeno.integrations.protocol

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.ide.Connection2
import com.zendeno.integrations.ide.IdeConnectionException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.Socket

class LegacyIDESerializer : Connection2 {

    private var socketIn: ObjectInputStream? = null
    private var socketOut: ObjectOutputStream? = null

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        // Opens output before input, while initFromZendeNo does the reverse. ObjectInputStream's
        // constructor waits for the peer's stream header, so these opposite orders fit together.
        val out = ObjectOutputStream(socket.getOutputStream())
        val inp = ObjectInputStream(socket.getInputStream())
        socketIn = inp
        socketOut = out
        out.writeObject(PROTOCOL_VERSION)
        val versionOK = inp.readObject() as Boolean
        // On rejection it returns without sending capabilities, and the stored streams remain set.
        if (!versionOK) return false

        out.writeObject(capabilities.isSourceNavigation)
        out.writeObject(capabilities.isBytecodeNavigation)

        return true
    }

    override fun initFromZendeNo(socket: Socket): Capabilities {
        val inp = ObjectInputStream(socket.getInputStream())
        val out = ObjectOutputStream(socket.getOutputStream())
        socketIn = inp
        socketOut = out
        try {
            val remoteVersion = inp.readObject()

            // Compares with equals against the boxed Int, so a different number or a value of
            // another type is rejected.
            if (remoteVersion != PROTOCOL_VERSION) {
                out.writeObject(false)
                out.flush()
                throw IdeConnectionException()
            }
            out.writeObject(true)
            out.flush()

            val sourceNavigation = inp.readObject() as Boolean
            val bytecodeNavigation = inp.readObject() as Boolean

            return Capabilities(0, sourceNavigation, bytecodeNavigation)
        } catch (e: IOException) {
            throw IdeConnectionException()
        } catch (e: ClassNotFoundException) {
            throw IdeConnectionException()
        }
    }

    override fun writeCommand(command: Command) {
        // Throws until one of the init methods has stored the streams.
        val out0 = socketOut ?: throw IllegalStateException("socketOut not ready")
        // If the command has no legacy request form, the elvis return exits without writing
        // anything.
        out0.writeObject(command.toLegacyRequest() ?: return)
    }

    override fun readCommand(): Command? {
        val inp = socketIn ?: throw IllegalStateException("socketIn not ready")
        // Yields null instead of throwing when the object read is not an AbstractRequest.
        return (inp.readObject() as? AbstractRequest)?.toCommand()
    }

    /**
     * Builds the launch arguments for the other peer; for example, port 4000 gives [-connect,
     * 4000].
     */
    override fun getZendeNoArguments(port: Int): List<String> {
        return listOf(CONNECT_PARAMETER, port.toString())
    }

    /** NOP */
    override fun invalidateClassCache(ids: Collection<Long>) {

    }

    companion object {
        const val CONNECT_PARAMETER = "-connect"

        private const val PROTOCOL_VERSION = 5
    }

}
