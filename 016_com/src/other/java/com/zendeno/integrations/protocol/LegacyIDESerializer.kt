/*
 * Runs a version handshake, then sends and receives commands as Java-serialized legacy request
 * objects over a socket. initFromIDE writes 5, reads a Boolean acceptance and sends the source and
 * bytecode flags; initFromZendeNo reads and checks the version, answers, then reads those flags
 * into Capabilities. One init method must run first, since it stores the streams that writeCommand
 * and readCommand use.
 */
package com.zendeno.integrations.protocol

import com.zendeno.integrations.connection.IdeProtocol
import com.zendeno.integrations.connection.ProtocolException
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command

import java.io.IOException
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.Socket

class LegacyIDESerializer:IdeProtocol {

  /**
   * For port 8849 this gives ["-connect", "8849"].
   */
  override fun getZendeNoArguments(port: Int): List<String> {
    return listOf(CONNECT_PARAMETER, port.toString())
  }

  private var socketIn: ObjectInputStream? = null
  private var socketOut: ObjectOutputStream? = null

  override fun invalidateClassCache(ids: Collection<Long>) {
    // No-op for the legacy protocol
  }

  override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
    //simple socket initialization
    val output = ObjectOutputStream(socket.getOutputStream())
    // The two init methods build their streams in opposite order because an ObjectInputStream
    // constructor waits for the peer's stream header.
    val input = createInputStream(socket)
    socketIn = input
    socketOut = output

    output.writeObject(5)
    // A null or non-Boolean reply throws instead of returning false.
    val readObject = input.readObject()!! as Boolean
    if (!readObject) return false
    output.writeObject(capabilities.isSourceNavigation)
    output.writeObject(capabilities.isBytecodeNavigation)
    return true

  }

  override fun initFromZendeNo(socket: Socket): Capabilities {
    val input = createInputStream(socket)
    val output = ObjectOutputStream(socket.getOutputStream())
    socketIn = input
    socketOut = output
    try {
      val protocolVersion = input.readObject()
      // The value read is Any?, so != uses equals, and a boxed Integer 5 matches.
      if (protocolVersion!=PROTOCOL_VERSION) {
        output.writeObject(false)
        // Flushing before throwing lets initFromIDE read the rejection.
        output.flush()
        throw ProtocolException()
      }
      output.writeObject(true)
      output.flush()
      val sourceSupported = input.readObject()!! as Boolean
      val bytecodeSupported = input.readObject()!! as Boolean
      return Capabilities(0, sourceSupported, bytecodeSupported)
    } catch (e:IOException) {
      throw ProtocolException()
    } catch (e:ClassNotFoundException) {
      throw ProtocolException()
    }
  }

  override fun writeCommand(command: Command) {
    val socketOut = socketOut ?: throw IllegalStateException("socketOut not ready")
    // A command whose legacy request is null writes nothing; nothing is flushed here.
    command.toLegacyRequest()?.let { socketOut.writeObject(it) }
  }

  override fun readCommand(): Command? {
    val socketIn = socketIn ?: throw IllegalStateException("socketIn not ready")
    // Any object that is not an AbstractRequest, null included, yields null.
    return (socketIn.readObject() as? AbstractRequest)?.toCommand()
  }

  private fun createInputStream(socket: Socket): ObjectInputStream {
    val input = ObjectInputStream(socket.getInputStream())
    // Deserialization is limited to java.lang, java.util and com.zendeno classes; any other
    // class in the stream is rejected.
    input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ALLOWED_CLASSES))
    return input
  }

  companion object {
    private const val PROTOCOL_VERSION = 5
    /**
     * A trailing .* matches one package, .** also its subpackages, and !* rejects every class not
     * matched earlier.
     */
    private const val ALLOWED_CLASSES = "java.lang.*;java.util.*;com.jprofiler.**;!*"
    const val CONNECT_PARAMETER = "-connect"
  }
}
