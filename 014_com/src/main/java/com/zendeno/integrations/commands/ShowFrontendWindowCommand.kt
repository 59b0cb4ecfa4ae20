/*
 * Command opening the frontend, optionally at a view given by a nullable key.
 */
package com.zendeno.integrations.commands

/**
 * Brings up ZendeNo's frontend.
 */
@Serialize
@NeedsWindowActivation
class ShowFrontendWindowCommand(
    sessionId: String,
    @Serialize val frontendViewKey: FrontendViewKey? = null,
) : Command(sessionId) {
    /**
     * Uses the parameter default, so the key is null.
     */
    private constructor() : this("")
}
