/*
 * Runs one end of a Kryo socket protocol: initFromZendeNo sends a protocol version and reads
 * capabilities, initFromIDE reads the version and answers with capabilities, then both sides
 * exchange commands. Each direction has its own Kryo, serializer factory and lock, sharing only
 * the serialization context that carries the agreed version. An init method must run first, or
 * send and receive throw IllegalStateException.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.Util
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.data.ClassDescriptor
import java.io.IOException
import java.net.Socket
import kotlin.reflect.KClass

class IdeConnection(
    config: SerializerClasses = SerializerClasses(),
    private val maxVersion: Int = DEFAULT_MAX_VERSION,
    private val minVersion: Int = DEFAULT_MIN_VERSION
) : Connection2 {

    /**
     * Starts at version 1 so the InitData exchange is encoded before any version is agreed; both
     * Kryo instances read this one object.
     */
    private val serializationContext = SerializerConfig(1, config.methodDescClass, config.classDescClass)
    private val readKryo: Kryo
    private val writeKryo: Kryo
    private var output: Output? = null
    private var input: Input? = null

    init {
        if (JvmVersion.modernJava) {
            // Kryo's buffer reflection is turned off on Java 9 and later
            Util.setUseBufferReflection(false)
        }
        // Separate read and write Kryo instances let a receive and a send run at once, each under
        // its own monitor.
        readKryo = createKryo(config)
        writeKryo = createKryo(config)
    }

    override fun initFromZendeNo(socket: Socket): Capabilities {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        // E.g. maxVersion 6 gives 4, maxVersion 3 gives 3, and minVersion 5 gives 0, which is
        // still sent as a refusal before throwing.
        var protocolVersion = Math.min(maxVersion, DEFAULT_MAX_VERSION)
        if (protocolVersion < 1 || protocolVersion < minVersion)
            protocolVersion = 0
        send(InitData(protocolVersion))
        if (protocolVersion == 0) {
            throw IdeConnectionException()
        }
        // Only set after InitData is written, so that message always uses the initial version.
        serializationContext.protocolVersion = protocolVersion
        return receive(Capabilities::class) ?: throw IOException("could not read capabilities")
    }

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        // A missing or zero version returns false without sending capabilities.
        val protocolVersion = receive(InitData::class)?.protocolVersion ?: 0
        return if (protocolVersion >= 1) {
            serializationContext.protocolVersion = protocolVersion
            send(capabilities)
            true
        } else {
            false
        }
    }

    override fun writeCommand(command: Command) {
        send(CommandData(command))
    }

    override fun readCommand(): Command? {
        return receive(CommandData::class)?.command
    }

    /**
     * Dropping ids from the written set makes the next write of those descriptors send full data
     * again instead of bare ids.
     */
    override fun invalidateClassCache(ids: Collection<Long>) {
        synchronized(writeKryo) {
            // the class cache is modified under the same lock as writing
            (writeKryo.getDefaultSerializer(ClassDescriptor::class.java) as? IdObjectSerializer<*>)
                ?.removeIds(ids)
        }
    }

    private fun send(o: Any) {
        val output = this.output ?: throw IllegalStateException("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(output, o)
                output.flush()
            } catch (e: KryoException) {
                // Unwraps Kryo's wrapper so callers see the underlying cause, such as a socket
                // IOException.
                throw (e.cause ?: e)
            }
        }
    }

    private fun <R : Any> receive(kc: KClass<R>): R? {
        val input = this.input ?: throw IllegalStateException("input not ready")
        return synchronized(readKryo) {
            try {
                readKryo.readObject<R>(input, kc.java)
            } catch (e: KryoException) {
                throw (e.cause ?: e)
            }
        }
    }

    override fun getZendeNoArguments(port: Int): List<String> {
        // Arguments are the flag, port, highest supported version and lowest version 1.
        return listOf(IdeConnection.ideFlag, port.toString(), DEFAULT_MAX_VERSION.toString(), 1.toString())
    }

    private fun createKryo(config: SerializerClasses): Kryo {
        return Kryo().apply {
            synchronized(this) {
                // The factory class needs a public constructor taking SerializerConfig; each Kryo
                // gets its own factory, hence its own id caches.
                setDefaultSerializer(config.factory.getConstructor(SerializerConfig::class.java).newInstance(serializationContext) as SerializerFactory)
                setInstantiatorStrategy(ConstructorInstantiatorStrategy())
            }
        }
    }

    companion object {
        const val ideFlag = "-ide"

        private const val DEFAULT_MAX_VERSION = 4

        private const val DEFAULT_MIN_VERSION = 1
    }
}
