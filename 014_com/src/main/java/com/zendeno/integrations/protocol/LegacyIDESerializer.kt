/*
 * Carries commands between an IDE and the ZendeNo process over a socket using Java object
 * serialization. Each side must first run its own init method, which builds the stream pair,
 * checks the protocol version and then sends or receives the source and bytecode navigation flags.
 * writeCommand and readCommand then use the stored streams, converting commands to and from legacy
 * request objects. The incoming stream refuses to load classes outside a small allowlist.
 */
package com.zendeno.integrations.protocol

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.serialization.IdeConnection2
import com.zendeno.integrations.serialization.ProtocolMismatchException
import java.io.IOException
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.net.Socket

class LegacyIDESerializer : IdeConnection2 {
  /**
   * Set by whichever init method runs and null until then, so readCommand and writeCommand throw
   * IllegalStateException if called first.
   */
  private var socketIn: ObjectInputStream? = null
  private var socketOut: ObjectOutputStream? = null

  /**
   * The IDE side opens its output stream first while the ZendeNo side opens its input stream
   * first, so each stream header gets written before the peer blocks reading it.
   */
  override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
    val oos = ObjectOutputStream(socket.getOutputStream())
    val ois = createInputStream(socket.getInputStream())
    socketIn = ois
    socketOut = oos

    // The order must mirror initFromZendeNo: version out, acceptance flag in, then the two
    // capability flags out.
    oos.writeObject(PROTOCOL_VERSION)
    // A false reply means the peer rejected the version, so the capabilities are never sent.
    val result = ois.readObject() as Boolean
    if (!result) return false

    // Source navigation goes first and bytecode second, matching the read order in
    // initFromZendeNo.
    oos.writeObject(capabilities.isSourceNavigation)
    oos.writeObject(capabilities.isBytecodeNavigation)
    return true
  }

  override fun initFromZendeNo(socket: Socket): Capabilities {
    val ois = createInputStream(socket.getInputStream())
    val oos = ObjectOutputStream(socket.getOutputStream())
    socketIn = ois
    socketOut = oos

    try {
      val version = ois.readObject()
      // Any object other than an equal Int counts as a mismatch, and the false reply is flushed so
      // the IDE side can read it before this side throws.
      if (version != PROTOCOL_VERSION) {
        oos.writeObject(false)
        oos.flush()
        throw ProtocolMismatchException()
      }

      // The flush is needed because ObjectOutputStream buffers, and the IDE side blocks reading
      // this flag.
      oos.writeObject(true)
      oos.flush()

      val sourceNav = ois.readObject() as Boolean
      val bytecodeNav = ois.readObject() as Boolean
      return Capabilities(0, sourceNav, bytecodeNav)
    } catch (e: ClassNotFoundException) {
      throw ProtocolMismatchException()
    } catch (e: IOException) {
      throw ProtocolMismatchException()
    }
  }

  override fun writeCommand(command: Command) {
    val bos = socketOut ?: throw IllegalStateException("socketOut not ready")
    // Commands with no legacy form convert to null and are dropped without writing anything.
    val request = command.toLegacyRequest()
    if (request != null) {
      bos.writeObject(request)
    }
  }

  override fun readCommand(): Command? {
    val bis = socketIn ?: throw IllegalStateException("socketIn not ready")
    // An object that is not an AbstractRequest gives null instead of a cast error.
    val request = bis.readObject() as? AbstractRequest
    return request?.toCommand()
  }

  override fun getZendeNoArguments(port: Int): List<String> {
    // For example, port 5005 gives ["-connect", "5005"].
    return listOf(CONNECT_PARAMETER, port.toString())
  }

  override fun invalidateClassCache(ids: Collection<Long>) {
  }

  companion object {
    const val CONNECT_PARAMETER = "-connect"
    private const val PROTOCOL_VERSION = 5

    private fun createInputStream(stream: InputStream): ObjectInputStream = object : ObjectInputStream(stream) {
      override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        if (!isPermittedClass(desc.name)) {
          throw InvalidClassException(desc.name, "Unexpected class in stream")
        }
        return super.resolveClass(desc)
      }
    }

    private fun isPermittedClass(className: String): Boolean {
      // For example, "[I" trims to "I" and passes as a primitive array, while
      // "[Ljava.lang.String;" becomes "java.lang.String" and is checked by package.
      var name = className.trimStart('[')
      if (name.length != className.length) {
        if (name.length == 1) return true
        if (name.startsWith("L") && name.endsWith(";")) name = name.substring(1, name.length - 1)
      }
      // A name with no dot gets an empty package and is refused.
      val pkg = name.substringBeforeLast('.', "")
      // Only classes directly in java.lang or java.util pass, not their subpackages, plus anything
      // under com.zendeno.
      return pkg == "java.lang" || pkg == "java.util" || name.startsWith("com.zendeno.")
    }
  }
}
