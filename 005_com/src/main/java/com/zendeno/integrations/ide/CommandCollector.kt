/*
 * Stores each command in the shared reference before signalling the channel, so a receiver woken
 * by that signal finds the command already set.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.DataCommand
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicReference

internal class CommandCollector(
  private val commandRef: AtomicReference<DataCommand?>, private val channel: Channel<kotlin.Unit>
) : suspend (DataCommand) -> kotlin.Unit {
  override suspend fun invoke(value: DataCommand) {
    commandRef.set(value)
    channel.send(kotlin.Unit)
  }
}
