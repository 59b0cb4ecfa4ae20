package com.zendeno.frontend.ide

import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand

/** Copies a request's session and request IDs onto a data command and writes it out. */
internal class CommandSessionCopier(
    private val request: Command,
    private val communicator: IdeCommunicator,
) : (DataCommand<*>) -> Unit {
    /**
     * The request must be a DataRequestCommand, otherwise the cast throws ClassCastException
     * before anything is written.
     */
    override fun invoke(dataCommand: DataCommand<*>) {
        dataCommand.sessionId = (request as DataRequestCommand).sessionId
        dataCommand.requestId = (request as DataRequestCommand).requestId
        communicator.writeCommand(dataCommand)
    }
}
