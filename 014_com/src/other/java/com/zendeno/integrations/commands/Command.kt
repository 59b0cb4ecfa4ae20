/*
 * Base command: a mutable session id, stored as empty when null, and an optional legacy request.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AbstractRequest

abstract class Command(sessionId: String?) {
    @Serialize
    var sessionId: String = sessionId ?: ""

    open fun toLegacyRequest(): AbstractRequest? = null
}
