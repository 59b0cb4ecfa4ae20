/*
 * Serializable command for a session that converts to a CancelRequest with the same session id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.CancelRequest

@Serialize
class CancelCommand(sessionId: String) : Command(sessionId) {
    private constructor() : this("")

    override fun toLegacyRequest(): CancelRequest = CancelRequest(sessionId)
}
