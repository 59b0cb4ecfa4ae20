/*
 * A session-scoped command whose legacy form is a ping.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.PingRequest

@Serialize
class DisconnectedCommand(sessionId: String): Command(sessionId) {

    @Suppress("UNUSED")
    private constructor(): this("")

    /**
     * The ping carries no session id.
     */
    override fun toLegacyRequest() = PingRequest()

}
