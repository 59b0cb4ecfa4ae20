/*
 * Asks for the IDE to be shown for the given session.
 */
package com.zendeno.integrations.commands

/**
 * Show the IDE.
 */
@Serialize
class ShowIDECommand(sessionId: String) : Command(sessionId) {

    @UtilityConstructor
    private constructor() : this("")

}
