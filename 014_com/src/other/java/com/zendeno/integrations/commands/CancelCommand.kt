/*
 * Command whose legacy form is a CancelRequest built from its session id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.CancelRequest

@Serialize
class CancelCommand(sessionId: String) : Command(sessionId) {
    override fun toLegacyRequest() = CancelRequest(sessionId)

    private constructor() : this("")
}
