/*
 * Session-scoped command with no payload and no legacy request form.
 */
package com.zendeno.integrations.commands

@Serialize
class ConnectedCommand(sessionId: String) : Command(sessionId) {
    private constructor() : this("")
}
