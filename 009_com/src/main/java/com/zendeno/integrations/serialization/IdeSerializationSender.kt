/*
 * Sends and receives SerializationData over a Connection2's byte channels, encoding large data as
 * ProtoBuf and everything else as JSON. Sends encode and write under a mutex, so concurrent
 * sendData calls, including those launched by sendAsync, go out one at a time. Received bytes are
 * checked on their first byte to pick the decoder, then cast to the caller's class. connect or
 * bind must run before any send or receive because they alone set the channel fields.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.SerializationData
import com.zendeno.integrations.data.ClassDescriptorSerializer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoBufBuilder
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

class IdeSerializationSender(
        val serializersModule: SerializersModule = SerializersModule {},
        commandLineVersion: Int = DEFAULT_VERSION,
        commandLineMinVersion: Int = DEFAULT_VERSION
) : AbstractIdeSender(commandLineVersion, commandLineMinVersion) {

    companion object {
        private const val DEFAULT_VERSION = 100
        const val DEFAULT_CAPACITY = 100
    }

    // SupervisorJob keeps one failed async send from cancelling the other sends launched on scope.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + CoroutineName("IDE serialize sender"))
    private val mutex = Mutex()
    private val json = Json { configureJson(this) }
    private val protoBuf = ProtoBuf { configureProtoBuf(this) }

    // Reading either channel before bindChannels runs throws UninitializedPropertyAccessException.
    private lateinit var sender: SendChannel<BinaryMessage>
    private lateinit var receiver: ReceiveChannel<BinaryMessage>

    //region Abstract methods implementation
    override fun isAsync() = true
    override val maxVersion = DEFAULT_VERSION
    override fun isBuffered() = true

    override fun getCapacity() = DEFAULT_CAPACITY

    // The lock covers encoding and the channel send, so a send suspended on a full channel also
    // holds back every other sender.
    override suspend fun sendData(data: SerializationData): Unit = mutex.withLock {
        val dataToSend = encodeData(data)
        sender.send(BinaryMessage(dataToSend))
    }

    override fun sendAsync(data: SerializationData) {
        scope.launch {
            sendData(data)
        }
    }

    override suspend fun <R : SerializationData> receiveData(kc: KClass<R>): R {
        val byteArray = receiver.receive().bytes
        // JSON payloads start with '{', everything else is ProtoBuf
        val deserialized: SerializationData = if (byteArray[0] == '{'.toByte()) {
            json.decodeFromString(SerializationData.serializer(), byteArray.decodeToString())
        } else {
            protoBuf.decodeFromByteArray(SerializationData.serializer(), byteArray)
        }
        // A type mismatch is logged and the cast exception is rethrown to the caller.
        return try {
            kc.cast(deserialized)
        } catch (e: Throwable) {
            logError { "Cannot cast value of class ${deserialized::class} to class: $kc" }
            throw e
        }
    }

    override fun invalidateIds(ids: Collection<Long>) {
        ClassDescriptorSerializer.invalidateWrittenIds(ids)
    }

    // Any connection failure is printed and turned into null, leaving the channels unbound.
    override fun connect(port: Int, scope: CoroutineScope, handleException: (String, Throwable) -> Unit): Channel2? {
        return try {
            IdeConnection2().connect(port, scope, handleException).also {
                bindChannels(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun bind(channel: Channel2) {
        // Only Connection2 instances can be bound; other Channel2 types fail the cast.
        bindChannels(channel as Connection2)
    }

    private fun bindChannels(connected: Connection2) {
        sender = connected.sender()
        receiver = connected.receiver()
    }
    //endregion

    suspend fun close() {
        // complete() lets running children finish, and join() waits for them, so pending async
        // sends drain before close returns.
        job.complete()
        job.join()
    }

    private fun configureJson(builder: JsonBuilder) {
        with(builder) {
            // Decoding tolerates fields this side does not know about.
            ignoreUnknownKeys = true
            // Both formats include the constructor's module, so JSON and ProtoBuf resolve the same
            // custom serializers.
            serializersModule = SerializersModule {
                include(this@IdeSerializationSender.serializersModule)
            }
        }
    }

    private fun configureProtoBuf(builder: ProtoBufBuilder) {
        with(builder) {
            serializersModule = SerializersModule {
                include(this@IdeSerializationSender.serializersModule)
            }
        }
    }

    // The isLarge flag alone picks the format, matching the first-byte check in receiveData.
    private fun encodeData(data: SerializationData) =
            if (data.isLarge()) {
                protoBuf.encodeToByteArray(SerializationData.serializer(), data)
            } else {
                json.encodeToString(SerializationData.serializer(), data).encodeToByteArray()
            }


}
