package com.zendeno.integrations.commands

/**
 * Messages implementing this interface receive a callback after their creation.
 */
interface PostProcessable {
    /**
     * Called once after the message is created, before it is used.
     */
    fun postProcessCreation()
}
