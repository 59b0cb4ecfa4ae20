/*
 * Root of the serializable commands: keeps a session id, stored as "" when null, and by default no
 * legacy request.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AbstractRequest

abstract class Command {
    @field:Serialize
    var sessionId: String

    constructor(sessionId: String?) {
        this.sessionId = sessionId ?: ""
    }

    constructor() : this(null)

    open fun toLegacyRequest(): AbstractRequest? {
        return null
    }
}
