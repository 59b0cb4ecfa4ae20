/*
 * Negotiates a protocol version over a Transport before any commands are exchanged and leaves the
 * underlying channel to subclasses. One side calls handshake, which attaches the connection, sends
 * its chosen version as InitData and reads the peer's Capabilities. The other side calls open,
 * which connects, reads that InitData and answers with its own Capabilities if the requested
 * version is acceptable. Both paths store the agreed version in negotiatedVersion.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.commands.SerializationData
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

abstract class VersionNegotiator(
    commandLineVersion: Int,
    commandLineMinVersion: Int,
) : Transport {

    companion object {
        const val IDE_FLAG = "-ide"
    }

    protected val version: Int = commandLineVersion
    protected val minVersion: Int = commandLineMinVersion
    /**
     * This holds latestVersion until readCapabilities or isVersionCompatible replaces it with the
     * agreed version.
     */
    protected open var negotiatedVersion: Int = latestVersion

    protected abstract val latestVersion: Int
    protected abstract val oldestVersion: Int

    abstract fun attachConnection(connection: CommandHandle)

    override suspend fun handshake(connection: CommandHandle): Capabilities {
        attachConnection(connection)

        return readCapabilities()
    }

    override suspend fun open(
        capabilities: Capabilities,
        port: Int,
        scope: CoroutineScope,
        onError: (String, Throwable) -> Unit,
        onClose: () -> Unit,
    ): CommandHandle? {
        val connection = connect(port, scope, onError, onClose) ?: return null

        // When the requested version is unacceptable, open returns null instead of the connection.
        return if (isVersionCompatible(capabilities)) {
            connection
        } else {
            null
        }
    }

    protected suspend fun readCapabilities(): Capabilities {
        // For example, version 7 with latestVersion 5, oldestVersion 3 and minVersion 4 gives 5,
        // while version 2 falls below both bounds and becomes 0, which means there is no common
        // version.
        val usedVersion = Math.min(version, latestVersion)
            .takeIf { it >= oldestVersion && it >= minVersion }
            ?: 0
        debugLog { "Used version $usedVersion" }

        // The init data is sent even when no common version exists, so the other side learns about it
        val initData = InitData(usedVersion)
        send(initData)
        infoLog {
            "Written Init data" to initData
        }

        if (usedVersion == 0) {
            throw VersionMismatchException()
        }

        negotiatedVersion = usedVersion

        return read(Capabilities::class)
            ?: throw IOException("could not read capabilities")
    }

    protected suspend fun isVersionCompatible(capabilities: Capabilities): Boolean {
        val initRequest = read(InitData::class)
        val requestedVersion = initRequest?.protocolVersion ?: 0
        debugLog { "Used version $requestedVersion" }
        // A missing InitData reads as 0 and is rejected like any version below oldestVersion.
        if (requestedVersion < oldestVersion) {
            return false
        }
        negotiatedVersion = requestedVersion
        send(capabilities)
        debugLog { "Written capabilities" }
        return true
    }

    protected abstract fun write(data: SerializationData)
    protected abstract suspend fun send(data: SerializationData)

    /**
     * Commands go through the non-suspending write, while the handshake messages use send.
     */
    override fun sendCommand(command: Command) = write(CommandData(command))

    protected abstract suspend fun <R : SerializationData> read(type: KClass<R>): R?

    override suspend fun receiveCommand(): Command? = read(CommandData::class)?.run { command }

    /**
     * The latest and oldest versions follow the flag and the port, in the same order as the
     * constructor's version and minimum version.
     */
    override fun getArguments(port: Int): List<String> {
        return listOf(IDE_FLAG, port.toString(), latestVersion.toString(), oldestVersion.toString())
    }

    protected abstract fun connect(
        port: Int,
        scope: CoroutineScope,
        onError: (String, Throwable) -> Unit,
        onClose: () -> Unit,
    ): CommandHandle?
}
