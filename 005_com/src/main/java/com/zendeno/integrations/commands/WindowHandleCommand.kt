/*
 * Serializable command that carries a window handle and a session id stored on the inherited
 * Command.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.Serializable

@Serializable
class WindowHandleCommand private constructor(val windowHandle: Long) : Command() {
    /**
     * The private constructor takes only the handle, so the session id is assigned after
     * delegating.
     */
    constructor(sessionId: String, windowHandle: Long) : this(windowHandle) {
        this.sessionId = sessionId
    }
}
