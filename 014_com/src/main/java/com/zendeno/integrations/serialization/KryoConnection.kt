package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.data.ClassDescriptor
import java.io.IOException
import java.net.Socket
import kotlin.reflect.KClass

class KryoConnection(
    private val serializerClasses: SerializerClasses = SerializerClasses(),
    private val maxProtocolVersion: Int = MAX_PROTOCOL_VERSION,
    private val minProtocolVersion: Int = MIN_PROTOCOL_VERSION
) : IdeConnection2 {

    companion object {
        const val IDE_FLAG = "-ide"
        private const val MAX_PROTOCOL_VERSION = 2
        private const val MIN_PROTOCOL_VERSION = 1
    }

    /**
     * Reads and writes each lock their own Kryo instance, so one thread can block in receive while
     * another sends.
     */
    private val readKryo = Kryo()
    private val writeKryo = Kryo()

    /**
     * One config object is shared by both serializers, so setting its protocol version after the
     * handshake changes how both sides encode from then on.
     */
    private val config = SerializerConfig(1, serializerClasses.methodDesc, serializerClasses.classDesc)

    private var output: Output? = null
    private var input: Input? = null

    init {
        listOf(readKryo, writeKryo).forEach {
            // modify Kryo instances behind a lock
            synchronized(it) {
                // Each Kryo gets its own factory instance, so the written-id sets and
                // read-descriptor maps are kept apart for the two directions.
                it.setDefaultSerializer(serializerClasses.factory.getConstructor(SerializerConfig::class.java).newInstance(config))
            }
        }
    }

    /**
     * In ZendeNo, perform initialization with the IDE by
     * - calculating the highest possible protocol version that is shared between
     *   this and the IDE implementation,
     * - sending that protocol version to the IDE,
     * - reading the capabilities sent by the IDE.
     *
     * @throws  ProtocolMismatchException if there is no common protocol.
     * @throws  IOException if a communication error occurs.
     */
    override fun initFromZendeNo(socket: Socket): Capabilities {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        // The protocol is capped at 2 and at the configured maximum; for example
        // maxProtocolVersion 3 gives 2, and a minimum above that result gives 0.
        val protocolVersion = listOf(maxProtocolVersion, 2).min()!!
            .let { if (it < 1 || it < minProtocolVersion) 0 else it }
        // Version 0 is still sent before throwing, so the IDE reads 0 and its initFromIDE returns
        // false instead of waiting.
        send(InitData(protocolVersion))
        if (protocolVersion == 0) throw ProtocolMismatchException()
        // The version is set only after InitData is written, so the handshake itself is always
        // encoded with the initial version 1.
        config.protocolVersion = protocolVersion
        return receive(Capabilities::class) ?: throw IOException("could not read capabilities")
    }

    /**
     * In the IDE, perform initialization by
     * - reading the protocol version chosen by ZendeNo,
     * - sending the capabilities.
     *
     * @return `true` if a usable protocol version was received, `false` otherwise.
     */
    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
        // A missing InitData counts as version 0 and is rejected without sending capabilities.
        val protocolVersion = receive(InitData::class)?.protocolVersion ?: 0
        return if (protocolVersion >= 1) {
            config.protocolVersion = protocolVersion
            send(capabilities)
            true
        } else false
    }

    override fun writeCommand(command: Command) {
        send(CommandData(command))
    }

    override fun readCommand(): Command? = receive(CommandData::class)?.command

    override fun invalidateClassCache(ids: Collection<Long>) {
        // Takes the write lock so ids are not removed while send is encoding with the same
        // serializer.
        synchronized(writeKryo) {
            (writeKryo.getDefaultSerializer(ClassDescriptor::class.java) as? IdentitySerializer<*>)
                ?.removeIds(ids)
        }
    }

    private fun send(obj: Any) {
        val output = this.output ?: throw IllegalStateException("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(output, obj)
                output.flush()
            } catch (e: KryoException) {
                // Unwraps Kryo's wrapper so callers see the underlying cause, such as an
                // IOException, when there is one.
                throw e.cause ?: e
            }
        }
    }

    private fun <R : Any> receive(kc: KClass<R>): R? {
        val input = this.input ?: throw IllegalStateException("input not ready")
        synchronized(readKryo) {
            try {
                return readKryo.readObject(input, kc.java)
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    /**
     * In the IDE, return arguments to be passed to instances of ZendeNo that should connect to the IDE.
     */
    override fun getZendeNoArguments(port: Int): List<String> =
            listOf(IDE_FLAG, "$port", "$MAX_PROTOCOL_VERSION", "$MIN_PROTOCOL_VERSION")
}
