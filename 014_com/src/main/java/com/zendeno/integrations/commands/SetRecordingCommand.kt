/*
 * Command carrying one recording type and an on/off flag; its private no-argument constructor
 * defaults to CPU and disabled.
 */
package com.zendeno.integrations.commands

/**
 * Enables or disables recordings.
 */
@Serialize
class SetRecordingCommand(
    sessionId: String,
    @Serialize val recordingType: RecordingType,
    @Serialize val enabled: Boolean,
) : Command(sessionId) {
    private constructor() : this("", RecordingType.CPU, false)
}
