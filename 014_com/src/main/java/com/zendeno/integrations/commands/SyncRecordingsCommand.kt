/*
 * Command carrying the complete sets of enabled recording types and enabled probe names.
 */
package com.zendeno.integrations.commands

@Serialize
class SyncRecordingsCommand(
    sessionId: String,
    @Serialize val enabledRecordingTypes: Set<RecordingType>,
    @Serialize val enabledProbeNames: Set<String>,
) : Command(sessionId) {
    /**
     * The no-argument form has both sets empty.
     */
    private constructor() : this("", emptySet(), emptySet())
}
