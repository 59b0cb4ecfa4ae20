/*
 * The root of all commands. It stores a session id, turning a null id into "".
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AbstractRequest

abstract class Command(sessionId: String?) {

    @Serialize
    var sessionId: String = sessionId ?: ""

    /**
     * Returns null unless a subclass overrides it with its own legacy mapping.
     */
    open fun toLegacyRequest(): AbstractRequest? = null

}
