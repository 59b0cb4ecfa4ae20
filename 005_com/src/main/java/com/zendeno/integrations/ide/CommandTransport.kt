/*
 * Contract for talking to a process: handshake returns the Capabilities that startSession needs,
 * together with a port, to open a Session; send and receive then exchange Commands, and readOutput
 * and killProcesses work by port and by process ids.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import kotlinx.coroutines.CoroutineScope

interface CommandTransport {
  suspend fun handshake(session: Session?): Capabilities
  suspend fun startSession(
    capabilities: Capabilities, port: Int, scope: CoroutineScope, onOutput: ((String, Throwable?) -> Unit)?
  ): Session

  fun send(command: Command)

  suspend fun receive(): Command
  fun readOutput(port: Int): List<String>
  fun killProcesses(pids: Collection<Long>)
  val isConnected: Boolean
  val isClosed: Boolean
}
