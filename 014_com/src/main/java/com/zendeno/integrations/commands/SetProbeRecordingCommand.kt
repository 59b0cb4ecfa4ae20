/*
 * Command carrying a probe name and an on/off flag; @Serialize on these constructor vals lands on
 * their backing fields, the only target it allows there.
 */
package com.zendeno.integrations.commands

/**
 * Enables or disables probe recording.
 */
@Serialize
class SetProbeRecordingCommand(
    sessionId: String,
    @Serialize val probeName: String,
    @Serialize val enabled: Boolean,
) : Command(sessionId) {
    private constructor() : this("", "", false)
}
