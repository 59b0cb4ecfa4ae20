package com.zendeno.integrations.commands

/**
 * Synchronizes the recording settings and specifies all enabled recording types.
 */
@Serialize
class SyncRecordingsCommand(
    sessionId: String,
    @Serialize val enabledRecordingTypes: Set<RecordingType>,
    @Serialize val enabledProbeNames: Set<String>,
) : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("unused")
    private constructor() : this("", emptySet(), emptySet())
}
