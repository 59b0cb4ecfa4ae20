/*
 * Casts the captured command to DataCommand, which throws if it is another kind, and passes it to
 * the handler; the scope argument is ignored.
 */
package com.zendeno.integrations.launcher

import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the captured command to the given handler.
 */
internal class CommandSendLoop(
    private val handler: suspend (DataCommand<*>) -> Unit,
    private val command: Command
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler(command as DataCommand<*>)
    }
}
