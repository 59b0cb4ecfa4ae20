/*
 * Carries serialized command objects over a pair of byte-message channels. The channels are bound
 * by connect or attachConnection, and that must happen before send, write or read, because both
 * channel fields are lateinit. Outgoing data is written as protobuf when isLarge is true,
 * otherwise as JSON text bytes. Incoming bytes are decoded according to their first byte and then
 * cast to the class the caller asks for. Both formats use the serializers module passed to the
 * constructor, and send holds a mutex while it writes to the shared send channel.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.SerializationData
import com.zendeno.integrations.data.ClassDescriptorSerializer
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import kotlin.reflect.full.cast
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.decodeFromByteArray

/**
 * Sends and receives serialized commands over the channels of a bound connection.
 */
class SerializedCommandReceiver(
    includedSerializersModule: SerializersModule = SerializersModule {},
    commandLineVersion: Int = DEFAULT_VERSION,
    commandLineMinVersion: Int = DEFAULT_VERSION,
) : VersionNegotiator(commandLineVersion, commandLineMinVersion) {

    val serializersModule = includedSerializersModule

    // A SupervisorJob keeps one failed write coroutine from cancelling the other pending writes in
    // this scope.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + CoroutineName("IDE serialize sender"))

    // Synchronizes use of [sendChannel]
    private val mutex = Mutex()

    // ignoreUnknownKeys lets decoding skip fields that the target classes do not declare.
    private val json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule {
            include(this@SerializedCommandReceiver.serializersModule)
        }
    }

    private val protoBuf = ProtoBuf {
        serializersModule = SerializersModule {
            include(this@SerializedCommandReceiver.serializersModule)
        }
    }

    // Commands are written to this channel
    private lateinit var sendChannel: SendChannel<ByteMessage>

    // Commands are read from this channel
    private lateinit var receiveChannel: ReceiveChannel<ByteMessage>

    override val isRemoteCapable: Boolean
        get() = true

    override val latestVersion: Int
        get() = DEFAULT_VERSION

    override val oldestVersion: Int
        get() = DEFAULT_MIN_VERSION

    // Senders wait here one at a time, so each serialized message goes onto the channel whole
    // before the next send starts.
    override suspend fun send(data: SerializationData) = mutex.withLock {
        sendChannel.send(ByteMessage(serialize(data)))
    }

    override fun write(data: SerializationData) {
        // Returns at once without waiting for the launched send, so a failure there never reaches
        // the caller.
        scope.launch{ send(data) }
    }

    // Large data is encoded as protobuf, everything else as JSON
    private fun serialize(data: SerializationData) =
        if (data.isLarge()) {
            protoBuf.encodeToByteArray(data)
        } else
            json.encodeToString(data).encodeToByteArray()

    // Gives null only when the receive is cancelled. Decoding and cast failures are thrown to the
    // caller.
    override suspend fun <R : SerializationData> read(cls: KClass<R>): R? {
        val bytes = try {
            receiveChannel.receive().bytes()
        } catch (e: CancellationException) {
            Diagnostics.errorLog().invoke { cancelledMessage() }
            return null
        }
        // JSON messages start with '{', anything else is protobuf
        val data =
            if(bytes[0] == '{'.code.toByte())
                json.decodeFromString<SerializationData>(bytes.decodeToString())
            else
                protoBuf.decodeFromByteArray<SerializationData>(bytes)

        // If the decoded object is not an instance of cls, the cast throws. The class mismatch and
        // the object are logged before the error is rethrown.
        try {
            return cls.cast(data)
        } catch (t: Throwable) {
            Diagnostics.errorLog().invoke { castErrorMessage(data, cls) }
            Diagnostics.debugLog().invoke{ Pair("Object:", data)}
            throw t
        }
    }

    override fun invalidateIds(ids: Collection<Long>) {
        ClassDescriptorSerializer.invalidateWrittenIds(ids)
    }

    override fun connect(
        libraryVersion: Int,
        scope: CoroutineScope,
        errorHandler: (title: String, err: Throwable) -> Unit,
        onExit: () -> Unit
    ): CommandHandle?{
        // If connecting fails, the stack trace is printed and null is returned, and the channels
        // stay unbound.
        return try {
            val pair = IdeWebSocketClient().connect(libraryVersion, scope, errorHandler, onExit)
            bindChannels(pair)
            pair
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Throws a ClassCastException when the handle is not a ChannelPair.
    override fun attachConnection(c: CommandHandle) {
        bindChannels(c as ChannelPair)
    }

    private fun bindChannels(pair: ChannelPair) {
        sendChannel = pair.sendChannel()
        receiveChannel = pair.receiveChannel()
    }

    // complete stops the job from staying active once its children end, and join waits for
    // launched writes to finish.
    suspend fun shutdown() {
        job.complete()
        job.join()
    }

    override val isReusable: Boolean
        get() = true

    companion object {
        const val DEFAULT_VERSION: Int = 100
        private const val DEFAULT_MIN_VERSION: Int = 100

        private fun cancelledMessage() = "Command receiver was cancelled"

        private fun castErrorMessage(data: SerializationData, cls: KClass<*>) =
            "Cannot cast value of class ${data::class} to class: $cls"

    }
}
