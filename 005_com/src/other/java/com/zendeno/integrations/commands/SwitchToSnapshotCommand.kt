package com.zendeno.integrations.commands

/**
 * Switch to the snapshot session.
 */
@Serialize
class SwitchToSnapshotCommand(sessionId: String) : Command(sessionId) {

    /**
     * Placeholder session id for the no-argument constructor.
     */
    @UtilityConstructor
    private constructor() : this("")

}
