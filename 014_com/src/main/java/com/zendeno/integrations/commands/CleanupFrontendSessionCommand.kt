package com.zendeno.integrations.commands

/**
 * Command to clean up a session on the frontend.
 */
@Serialize
class CleanupFrontendSessionCommand(sessionId: String) : Command(sessionId) {
    /**
     * No-argument constructor used when deserializing; the empty session id is replaced by the
     * read value.
     */
    private constructor() : this("")
}
