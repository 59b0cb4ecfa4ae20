package com.zendeno.integrations.commands

/**
 * Switches the ZendeNo window to the view given by [frontendViewKey].
 */
@Serialize
@NeedsWindowActivation
class ShowFrontendWindowCommand(sessionId: String, @Serialize val frontendViewKey: FrontendViewKey? = null)
    : Command(sessionId) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this("", null)
}
