/*
 * Callback that stamps each outgoing data command with the session and request ids of the request
 * it answers, then sends it to the IDE communicator.
 */
package com.zendeno.frontend.descriptors

import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand

internal class SessionRequestForwarder(
    private val source: Command,
    private val communicator: IdeCommunicator,
) : (DataCommand<*>) -> Unit {
    override fun invoke(command: DataCommand<*>) {
        // `source` must be a `DataRequestCommand`; otherwise this cast throws `ClassCastException`
        // on every invocation.
        command.sessionId = (source as DataRequestCommand).sessionId
        command.requestId = (source as DataRequestCommand).requestId
        communicator.sendCommand(command)
    }
}
