/*
 * Runs a version handshake over one socket and then carries commands across it. It uses two Kryo
 * instances, one for reading and one for writing, and each is locked separately so a read and a
 * write can run at the same time. Both instances get a default serializer made from the configured
 * factory class with the same protocolConfig, so the version negotiated in initFromZendeNo or
 * initFromIDE applies to every serializer. One of the init methods must run first, because until
 * then writeObject and readObject fail with "not ready".
 */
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

/** Handshake and command transport for IDE integration. */
class ProfilerSession(
    private val serializerClasses: SerializerClasses = SerializerClasses(),
    private val maxVersion: Int = MAX_PROTOCOL_VERSION,
    private val minVersion: Int = MIN_PROTOCOL_VERSION,
) : IdeSerializer {

    /**
     * Starts at version 1 and is overwritten once the handshake settles on a version. The same
     * object is handed to every serializer, so a change here is seen by all of them.
     */
    private val protocolConfig =
        SerializerConfig(
            protocolVersion = 1,
            methodDescClass = serializerClasses.methodDesc,
            classDescClass = serializerClasses.classDesc,
        )

    private var output: Output? = null

    private var input: Input? = null

    private val readKryo: Kryo = createKryo()

    private val writeKryo: Kryo = createKryo()

    /**
     * The factory class must have a public constructor that takes SerializerConfig, otherwise
     * getConstructor throws.
     */
    private fun createKryo(): Kryo {
        val k = Kryo()
        synchronized(k) {
            val ctor = serializerClasses.factory.getConstructor(SerializerConfig::class.java)
            k.setDefaultSerializer(ctor.newInstance(protocolConfig))
            k.setInstantiatorStrategy(ReflectionInstantiatorStrategy())
        }
        return k
    }

    /**
     * ZendeNo side: it proposes a version and the IDE answers with its capabilities.
     */
    override fun initFromZendeNo(socket: Socket): Capabilities {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())

        // Caps the version at 4 and sends 0 to refuse. For example, maxVersion 6 gives 4, but with
        // minVersion 5 the check 4 < 5 gives 0.
        val effective = minOf(maxVersion, MAX_PROTOCOL_VERSION).let { v ->
            if (v < 1 || v < minVersion) 0 else v
        }

        // The refusal is written before throwing, so the IDE reads 0 and its initFromIDE returns
        // false.
        writeObject(InitData(effective))
        if (effective == 0) throw ConnectionInitException()

        // The InitData above is written under the config's earlier version, and only the
        // capabilities reply is read under the negotiated one.
        protocolConfig.protocolVersion = effective
        return readObject(Capabilities::class) ?: throw IOException("could not read capabilities")
    }

    override fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean {
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())

        // A missing InitData counts as version 0.
        val ver = readObject(InitData::class)?.protocolVersion ?: 0
        if (ver < 1) return false

        // The version is set before the capabilities are written, so they are serialized under it.
        protocolConfig.protocolVersion = ver
        writeObject(capabilities)
        return true
    }

    override fun writeCommand(command: Command) {
        writeObject(CommandData(command))
    }

    override fun readCommand(): Command? = readObject(CommandData::class)?.command

    /**
     * Only the write side is touched, and nothing happens if its ClassDescriptor serializer is not
     * an IdObjectSerializer.
     */
    override fun invalidateClassCache(ids: Collection<Long>) {
        synchronized(writeKryo) {
            val serializer = writeKryo.getDefaultSerializer(ClassDescriptor::class.java)
            if (serializer is IdObjectSerializer<*>) {
                serializer.removeIds(ids)
            }
        }
    }

    /**
     * Flushes after each object so the peer can read it at once. A KryoException is replaced by
     * its cause when it has one, so socket errors surface as their own type.
     */
    private fun writeObject(obj: Any) {
        val out = output ?: error("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(out, obj)
                out.flush()
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    private fun <T : Any> readObject(type: KClass<T>): T? {
        val inp = input ?: error("input not ready")
        synchronized(readKryo) {
            return try {
                @Suppress("UNCHECKED_CAST")
                readKryo.readObject(inp, type.java) as T?
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    /**
     * The versions come from the constants, not from the constructor's maxVersion and minVersion.
     */
    override fun getZendeNoArguments(port: Int): List<String> {
        return listOf(
            IDE_FLAG,
            port.toString(),
            MAX_PROTOCOL_VERSION.toString(),
            MIN_PROTOCOL_VERSION.toString(),
        )
    }

    companion object {
        const val IDE_FLAG = "-ide"

        private const val MIN_PROTOCOL_VERSION = 1
        private const val MAX_PROTOCOL_VERSION = 4
    }
}
