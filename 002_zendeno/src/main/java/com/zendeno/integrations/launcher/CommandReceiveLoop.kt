package com.zendeno.integrations.launcher

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel

/**
 * Stores each received command and signals the waiting side through the channel.
 */
internal class CommandReceiveLoop(
    private val received: AtomicReference<DataCommand<*>?>,
    private val signal: Channel<Unit>
) : suspend (DataCommand<*>) -> Unit {
    override suspend fun invoke(command: DataCommand<*>) {
        received.set(command)
        // Send suspends until the waiting side takes the signal if the channel has no buffer, so
        // the stored command may be overwritten only after that.
        signal.send(Unit)
    }
}
