/*
 * A session command whose legacy form is a plain PingRequest, which drops the session id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.PingRequest

@Serialize
class DisconnectedCommand(sessionId: String) : Command(sessionId) {
    @Suppress("unused")
    private constructor(): this("")

    override fun toLegacyRequest() = PingRequest()
}
