/*
 * Negotiates a protocol version with the IDE peer, then exchanges commands over the channel.
 * handshake attaches a channel, writes the chosen version as InitData and reads the peer's
 * Capabilities; connect starts a channel, reads the peer's InitData and replies with Capabilities.
 * Both paths store the agreed version in negotiatedVersion. Subclasses supply the channel and the
 * readData, writeData and sendData calls used for CommandData.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.commands.SerializationData
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import kotlin.reflect.KClass

/**
 * This class contains common implementations of the IDE connection.
 *
 * Takes care of negotiation where the highest version supported by both parties is used.
 */
abstract class AbstractIdeSender (protected val cliVersion: Int, protected val minCliVersion: Int) : IdeConnection {
    protected abstract val maxVersion: Int

    protected abstract val minVersion: Int

    protected open var negotiatedVersion = maxVersion

    /**
     * Attach data channel, called from handshake().
     */
    abstract fun attachConnection(c: Channel)

    /**
     * Start actual connection, called from connect().
     */
    protected abstract fun startConnection(pid: Int, scope: CoroutineScope, errorHandler: (String, Throwable) -> Unit): Channel?

    override suspend fun handshake(c: Channel): Capabilities {
        attachConnection(c)
        return readCapabilities()
    }

    override suspend fun connect(
        capabilities: Capabilities,
        pid: Int,
        scope: CoroutineScope,
        errorHandler: (String, Throwable) -> Unit,
    ): Channel? = startConnection(pid, scope, errorHandler)
        ?.takeIf { checkVersion(capabilities) }

    suspend protected fun readCapabilities(): Capabilities {
        val version = minOf(cliVersion, maxVersion)
        // Example: cliVersion 5, maxVersion 3, minVersion 2 and minCliVersion 1 give 3; cliVersion
        // 1 gives 0, meaning there is no common version.
        val v = if (version < minVersion || version < minCliVersion) 0 else version
        debugHandler { "Used version $v" }
        val initData = InitData(v)
        writeData(initData)
        debugPairHandler { "Written Init data" to initData }
        // InitData(0) is still written before this throw, so the peer learns of the mismatch.
        if (v == 0) throw IncompatibleVersionException()
        negotiatedVersion = v
        return readData(Capabilities::class) ?: throw IOException("could not read capabilities")
    }

    suspend protected fun checkVersion(capabilities: Capabilities): Boolean {
        // A missing InitData counts as version 0. The peer's version is kept as sent, without
        // capping it at maxVersion.
        val version = readData(InitData::class)?.protocolVersion ?: 0
        debugHandler { "Used version $version" }
        if (version < minVersion)
            return false
        negotiatedVersion = version

        writeData(capabilities)
        debugHandler { "Written capabilities" }
        return true
    }

    protected abstract suspend fun<R: SerializationData> readData(type: KClass<R>): R?

    protected abstract suspend fun writeData(data: SerializationData)

    protected abstract fun sendData(data: SerializationData)

    override fun sendCommand(command: Command) = sendData(CommandData(command))

    override suspend fun receiveCommand(): Command? = readData(CommandData::class)?.command

    /**
     * For port 4000, maxVersion 3 and minVersion 1 the list is -ide, 4000, 3, 1.
     */
    override fun getArguments(port: Int): List<String> = listOf(IDE_FLAG, port.toString(), maxVersion.toString(), minVersion.toString())

    companion object {
        const val IDE_FLAG = "-ide"
    }
}
