/*
 * Shows an error message, always with an empty session id, and maps to a legacy ShowErrorRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ShowErrorRequest

/**
 * Show an error message in ZendeNo.
 */
@Serialize
@NeedsWindowActivation
class ShowErrorCommand(@Serialize val message: String) : Command("") {

    @UtilityConstructor
    private constructor() : this("")

    /**
     * Only the message goes into the legacy request.
     */
    override fun toLegacyRequest() = ShowErrorRequest(message)

}
