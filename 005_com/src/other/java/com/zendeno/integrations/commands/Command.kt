/*
 * Base for all commands. It stores the session id, turning null into an empty string, and has no
 * legacy request by default.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AbstractRequest

/** Base class for commands */
abstract class Command(sessionId: String?) {
    @Serialize
    var sessionId: String

    init {
        this.sessionId = sessionId ?: ""
    }

    open fun toLegacyRequest(): AbstractRequest? = null
}
