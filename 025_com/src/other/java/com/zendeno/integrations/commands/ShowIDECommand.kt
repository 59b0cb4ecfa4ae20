package com.zendeno.integrations.commands

/**
 * Shows an IDE.
 */
@Serialize
class ShowIDECommand(sessionId: String) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this("")
}
