/*
 * Command with no session that carries an error message and can be converted into a legacy
 * request.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ShowErrorRequest

/**
 * Shows an error.
 */
@Serialize
@NeedsWindowActivation
class ShowErrorCommand(
    @Serialize val message: String,
) : Command("") {

    private constructor() : this("")

    /**
     * The legacy request takes only the message, so the empty session id does not carry over.
     */
    override fun toLegacyRequest(): ShowErrorRequest = ShowErrorRequest(message)
}
