package com.zendeno.integrations.commands

/**
 * Switches to snapshot mode of the agent
 */
@Serialize
class SwitchToSnapshotCommand(sessionId: String) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("unused")
    private constructor() : this("")
}
