/*
 * When invoked, casts its stored command to DataCommand and passes it to the handler; a Command of
 * any other type throws ClassCastException.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import kotlinx.coroutines.CoroutineScope

internal class CommandHandler(private val handler: suspend (DataCommand) -> Unit, private val command: Command) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    handler(command as DataCommand)
  }
}
