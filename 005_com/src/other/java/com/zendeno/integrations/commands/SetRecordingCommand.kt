/*
 * Starts or stops one recording kind, CPU or memory, for the given session.
 */
package com.zendeno.integrations.commands

/**
 * Start or stop CPU or memory recordings.
 */
@Serialize
class SetRecordingCommand(sessionId: String,
                          @Serialize val recordingType: RecordingType,
                          @Serialize val enabled: Boolean) : Command(sessionId) {

    /**
     * Serializer constructor that picks CPU with enabled false.
     */
    @UtilityConstructor
    private constructor() : this("", RecordingType.CPU, false)

}
