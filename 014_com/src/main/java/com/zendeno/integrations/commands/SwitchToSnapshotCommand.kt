package com.zendeno.integrations.commands

/**
 * Instructs the frontend to show snapshot data.
 */
@Serialize
class SwitchToSnapshotCommand(
    sessionId: String,
) : Command(sessionId) {
    /**
     * No-arg constructor for deserialization; the empty session id is replaced from the data.
     */
    private constructor() : this("")
}
