package com.zendeno.integrations.commands

/**
 * This command switches recording types.
 */
@Serialize
class SetRecordingCommand(
    sessionId: String,
    @Serialize val recordingType: RecordingType,
    @Serialize val enabled: Boolean,
) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this("", RecordingType.CPU, false)
}
