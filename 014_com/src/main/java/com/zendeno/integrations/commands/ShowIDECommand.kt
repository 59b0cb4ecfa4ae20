package com.zendeno.integrations.commands

/**
 * Activates and brings to foreground the IDE window associated with a session.
 */
@Serialize
class ShowIDECommand(
    sessionId: String,
) : Command(sessionId) {
    /**
     * No-arg constructor for deserialization; the empty session id is overwritten from the data.
     */
    private constructor() : this("")
}
