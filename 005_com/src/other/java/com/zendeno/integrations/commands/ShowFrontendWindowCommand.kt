package com.zendeno.integrations.commands

/**
 * Show the frontend window if available.
 */
@Serialize
@NeedsWindowActivation
class ShowFrontendWindowCommand(sessionId: String,
                                /**
                                 * If ZendeNo is already active, which frontend window should be shown?
                                 */
                                @Serialize val frontendViewKey: FrontendViewKey? = null) : Command(sessionId) {

    /**
     * A null view key means no specific frontend window is requested.
     */
    @UtilityConstructor
    private constructor() : this("")

}
