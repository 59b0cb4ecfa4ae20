/*
 * A command for one session that turns into a legacy cancel request carrying that same session id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.CancelRequest

@Serialize
class CancelCommand(sessionId: String) : Command(sessionId) {

    @Suppress("UNUSED")
    private constructor(): this("")

    override fun toLegacyRequest() = CancelRequest(sessionId)

}
