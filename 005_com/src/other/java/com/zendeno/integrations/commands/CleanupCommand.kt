/*
 * Serializable command whose only state is the inherited session id.
 */
package com.zendeno.integrations.commands

@Serialize
class CleanupCommand(sessionId: String):
    Command(sessionId) {
    private constructor() : this("")
}
