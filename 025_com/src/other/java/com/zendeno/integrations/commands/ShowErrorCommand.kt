package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ShowErrorRequest

/**
 * Lets ZendeNo present an error condition to the user.
 */
@NeedsWindowActivation
@Serialize
class ShowErrorCommand(@Serialize val message: String) : Command("") {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this("")

    /**
     * The legacy request carries only the message; the session id, always empty here, is not
     * passed on.
     */
    override fun toLegacyRequest() = ShowErrorRequest(message)
}
