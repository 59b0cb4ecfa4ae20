/*
 * Sends SerializationData objects as Kryo binary over one loopback TCP socket. acceptConnection or
 * attachChannel must run first. attachSocket wraps the socket streams in the Output and Input that
 * writeData and readDataAsync use, and both fail with "not ready" before that. Reads and writes
 * use separate Kryo instances under separate locks, so one reader and one writer can run at the
 * same time. Both instances get their serializers from the configured factory, built around one
 * shared SerializationContext.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.MapReferenceResolver
import com.esotericsoftware.kryo.util.Util
import com.zendeno.integrations.commands.SerializationData
import com.zendeno.integrations.data.ClassDescriptor
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

class KryoChannel(
    private val config: ChannelConfig = ChannelConfig(),
    bufferSize: Int = DEFAULT_BUFFER_SIZE,
    threadCount: Int = DEFAULT_THREAD_COUNT
) : AbstractIdeSender(bufferSize, threadCount) {

    /**
     * Declared before readKryo and writeKryo because createKryo reads this.context, and property
     * initializers run in declaration order; declared lower, it would still be null when the
     * factories are built.
     */
    private val context = SerializationContext(1, config.getClassCache(), config.getMethodCache())
    private var output: Output? = null
    private var input: Input? = null

    /**
     * Runs after context is built but before either Kryo instance exists, so Kryo's
     * buffer-reflection switch is already set when they are created.
     */
    init {
        if (PlatformCheck.needsReflectionWorkaround()) {
            Util.setUseBufferReflection(false)
        }
    }

    private val readKryo = createKryo(this)
    private val writeKryo = createKryo(this)

    override val isSecure: Boolean
        get() = false

    override val isBlocking: Boolean
        get() = false

    override val bufferSize: Int
        get() = 5

    override val threadCount: Int
        get() = 1

    override fun getReadTimeout(): Int {
        return super.getReadTimeout()
    }

    override fun applyTimeout(timeout: Int) {
        context.setTimeout(getReadTimeout())
        super.applyTimeout(timeout)
    }

    /**
     * Removing ids from the write side's seen-id set makes the next writeData send those
     * ClassDescriptors in full again. If the factory gives ClassDescriptor some other serializer,
     * the as? cast yields null and nothing happens.
     */
    override fun releaseIds(ids: Collection<Long>) {
        synchronized(this.writeKryo) {
            (this.writeKryo.getDefaultSerializer(ClassDescriptor::class.java) as? IdObjectSerializer<*>)?.forgetIds(ids)
        }
    }

    override suspend fun writeDataAsync(data: SerializationData) {
        writeData(data)
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    override fun writeData(data: SerializationData) {
        val output = this.output ?: error("output not ready")
        // The lock stops whole messages from interleaving on the stream and keeps the seen-id set
        // consistent. A KryoException is unwrapped so that its cause, such as an IOException from
        // the stream, is rethrown instead.
        synchronized(this.writeKryo) {
            try {
                this.writeKryo.writeObject(output, data)
                output.flush()
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    override suspend fun <R : SerializationData> readDataAsync(kc: KClass<R>): R {
        val input = this.input ?: error("input not ready")
        // Holds the readKryo lock for the whole blocking read, so concurrent readers get one
        // object each in turn.
        return synchronized(this.readKryo) {
            try {
                this.readKryo.readObject(input, kc.java) as R
            } catch (e: KryoException) {
                throw e.cause ?: e
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    override fun acceptConnection(
        port: Int,
        scope: CoroutineScope,
        onIoError: (String, Throwable) -> Unit
    ): Channel? {
        val serverSocket = try {
            ServerSocket().also {
                // Bound to the loopback address only, so only processes on the same host can
                // connect.
                it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            }
        } catch (e: IOException) {
            reportError("Could not create server socket on port $port", e, onIoError)
            return null
        }
        return try {
            // accept blocks until a client connects. Only that one connection is taken, and its
            // streams replace any earlier ones.
            val socket = serverSocket.accept()
            SocketConnection(socket).also(::attachSocket)
        } catch (e: IOException) {
            reportError("Error accepting socket", e, onIoError)
            null
        }
    }

    override fun attachChannel(channel: Channel) {
        attachSocket(channel as SocketConnection)
    }

    private fun attachSocket(connection: SocketConnection) {
        val socket = connection.getSocket()
        this.output = Output(socket.getOutputStream())
        this.input = Input(socket.getInputStream())
    }

    private fun reportError(msg: String, e: Throwable, onIoError: (String, Throwable) -> Unit) {
        // An exception thrown by the callback is swallowed, so acceptConnection still returns
        // null.
        try {
            onIoError(msg, e)
        } catch (_: Exception) {
        }
    }

    private fun createKryo(channel: KryoChannel): Kryo {
        // The factory class needs a public constructor taking one SerializationContext, or
        // getConstructor throws. Each call builds a new factory, so readKryo and writeKryo keep
        // separate id sets and caches.
        val kryo = Kryo(CustomClassResolver(), MapReferenceResolver())
        synchronized(kryo) {
            // The configured factory class is instantiated reflectively with the shared context
            val factoryClass = channel.config.getSerializerFactoryClass()
            val constructor = factoryClass.getConstructor(SerializationContext::class.java)
            kryo.setDefaultSerializer(constructor.newInstance(channel.context) as SerializerFactory)
            kryo.instantiatorStrategy = ObjenesisStrategy()
        }
        return kryo
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 5
        private const val DEFAULT_THREAD_COUNT = 1
    }
}
