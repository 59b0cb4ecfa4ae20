/*
 * Sends, in one command, the full sets of recording kinds and probe names that should be enabled
 * for a session.
 */
package com.zendeno.integrations.commands

/**
 * Set multiple settings in one atomic operation.
 */
@Serialize
class SyncRecordingsCommand(sessionId: String,
                            @Serialize val enabledRecordingTypes: Set<RecordingType>,
                            @Serialize val enabledProbeNames: Set<String>) : Command(sessionId) {

    /**
     * Serializer constructor with empty session and empty sets.
     */
    @UtilityConstructor
    private constructor() : this("", emptySet(), emptySet())

}
