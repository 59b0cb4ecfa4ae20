/*
 * Session command whose legacy form is a plain PingRequest that ignores the session id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.PingRequest

@Serialize
class DisconnectedCommand(sessionId: String) : Command(sessionId) {
    override fun toLegacyRequest() = PingRequest()

    private constructor() : this("")
}
