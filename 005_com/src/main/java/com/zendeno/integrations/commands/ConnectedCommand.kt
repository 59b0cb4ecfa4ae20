/*
 * A command carrying only a session id; the no-arg constructor uses an empty id.
 */
package com.zendeno.integrations.commands

@Serialize
class ConnectedCommand(sessionId: String) : Command(sessionId) {
    @Suppress("unused")
    private constructor(): this("")
}
