/*
 * Declares what a connection backend offers: reading capabilities, connecting with message and
 * close callbacks, sending commands and suspending to receive them, listing and removing command
 * files, and reporting whether it is connected or closed.
 */
package com.zendeno.integrations.launcher

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import kotlinx.coroutines.CoroutineScope

internal interface ConnectionApi {

    suspend fun getCapabilities(connection: Connection?): Capabilities?

    suspend fun connect(
        capabilities: Capabilities?,
        pid: Int,
        scope: CoroutineScope,
        onMessage: (String, Throwable?) -> Unit,
        onClose: () -> Unit
    ): Connection

    fun send(command: Command?)

    suspend fun receive(): Command

    fun listCommandFiles(sequenceNumber: Int): List<String>

    fun removeCommands(commandsLocalIds: Collection<Long>)

    fun isConnected() : Boolean

    fun isClosed(): Boolean
}
