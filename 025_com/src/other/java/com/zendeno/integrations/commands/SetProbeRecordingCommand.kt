package com.zendeno.integrations.commands

/**
 * This command switches recording for probes.
 */
@Serialize
class SetProbeRecordingCommand(
    sessionId: String,
    @Serialize val probeName: String,
    @Serialize val enabled: Boolean,
) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this("", "", false)
}
