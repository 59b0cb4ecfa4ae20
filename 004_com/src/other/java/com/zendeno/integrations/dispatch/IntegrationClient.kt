package com.zendeno.integrations.dispatch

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

/**
 * A client that understands the protocol for communicating with the IDE (server). On both sides (IDE and ZendeNo), the
 * protocol is negotiated and versions are exchanged. Calls from IDE and ZendeNo are symmetric.
 */
class IntegrationClient(
        private val serializerClasses: SerializerClasses = SerializerClasses(),
        private val maxProtocolVersion : Int = DEFAULT_PROTOCOL_VERSION,
        private val minProtocolVersion : Int = MIN_PROTOCOL_VERSION
) : CommandSerializer {

    companion object {
        /**
         * The ZendeNo argument that signals IDE integration mode; it is followed by the port.
         */
        const val IDE_FLAG = "-ide"

        /**
         * The default communication version to use for the initial handshake
         */
        private const val DEFAULT_PROTOCOL_VERSION = 4

        /**
         * The minimum protocol version that we permit
         */
        private const val MIN_PROTOCOL_VERSION = 1
    }

    /**
     * The serializer configuration
     */
    private val config = SerializerConfig(1, serializerClasses.methodDesc, serializerClasses.classDesc)

    init {
        // This must run before readKryo and writeKryo are created below, because initializers run
        // in declaration order.
        if (IS_MODERN_JAVA) {
            // Kryo's buffer reflection is disabled on modern Java versions
            Util.setUseBufferReflection(false)
        }
    }

    /**
     * The serializer used to read commands
     */
    private val readKryo = newKryo()

    /**
     * The serializer used to write commands
     */
    private val writeKryo = newKryo()

    /**
     * The output stream used for writing commands
     */
    private var output : Output? = null
    /**
     * The input stream used for reading commands
     */
    private var input : Input? = null

    override fun initFromZendeNo(socket: Socket): Capabilities {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        // Proposes the lower of the configured maximum and the built-in default. For example, a
        // maximum of 6 against a default of 4 proposes 4.
        val proposedVersion = Math.min(maxProtocolVersion, DEFAULT_PROTOCOL_VERSION)
        // Version 0 is still written so the peer learns negotiation failed, and then this side
        // throws.
        val version = if (proposedVersion >= MIN_PROTOCOL_VERSION && proposedVersion >= minProtocolVersion) proposedVersion else 0
        writeData(InitData(version))
        if (version == 0)
            throw SerializerException()
        // This is set only after InitData is written, so the handshake itself is written with the
        // previous version.
        config.protocolVersion = version
        return readData(Capabilities::class) ?: throw IOException("could not read capabilities")
    }

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        val initData = readData(InitData::class)
        // A missing InitData counts as version 0, so this returns false without sending
        // capabilities.
        val version = initData?.protocolVersion ?: 0
        if (version >= MIN_PROTOCOL_VERSION) {
            config.protocolVersion = version
            writeData(capabilities)
            return true
        }
        return false
    }

    override fun writeCommand(command: Command) = writeData(CommandData(command))

    override fun readCommand() = readData(CommandData::class)?.command

    override fun invalidateClassCache(ids: Collection<Long>) {
        // Locks the same object as writeData, so IDs are not forgotten partway through a write.
        synchronized(writeKryo) {
            (writeKryo.getDefaultSerializer(ClassDescriptor::class.java) as? IdObjectSerializer<*>)?.forgetIds(ids)
        }
    }

    private fun newKryo() = Kryo().apply {
        synchronized(this) {
            // Each Kryo gets its own factory, so reads and writes keep separate ID sets and
            // caches. The factory class needs a constructor that takes SerializerConfig.
            val factory: SerializerFactory = serializerClasses.factory.getConstructor(SerializerConfig::class.java).newInstance(config)
            setDefaultSerializer(factory)
            // Objects are created only through no-arg constructors.
            instantiatorStrategy = ConstructorInstantiatorStrategy()
        }
    }

    private fun <T: Any>writeData(data: T) {
        val o = output ?: throw IllegalStateException("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(o, data)
                o.flush()
            } catch (e: KryoException) {
                // Unwraps Kryo's exception so callers see the underlying cause, such as an
                // IOException from the socket.
                throw e.cause ?: e
            }
        }
    }

    private fun<R: Any> readData(kc: KClass<R>): R? {
        val i = input ?: throw IllegalStateException("input not ready")
        synchronized(readKryo) {
            return try {
                readKryo.readObject(i, kc.java)
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }
    /**
     * Order is flag, port, maximum version, then minimum version. For example, port 5000 gives
     * "-ide", "5000", "4", "1".
     */
    override fun getZendeNoArguments(port: Int): List<String> = listOf(IDE_FLAG, port.toString(), DEFAULT_PROTOCOL_VERSION.toString(), MIN_PROTOCOL_VERSION.toString())


}
