/*
 * Turns the probe named probeName on or off for the given session.
 */
package com.zendeno.integrations.commands

/**
 * Enable or disable a probe.
 */
@Serialize
class SetProbeRecordingCommand(sessionId: String,
                               @Serialize val probeName: String,
                               @Serialize val enabled: Boolean) : Command(sessionId) {

    /**
     * Serializer constructor with empty session, empty probe name and enabled false.
     */
    @UtilityConstructor
    private constructor() : this("", "", false)

}
