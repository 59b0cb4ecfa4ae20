package com.zendeno.integrations.dispatch

/**
 * A message telling that we're cleaning up profiled packages.
 */
internal object ProfiledPackagesCleanupMessage : () -> String {
    /**
     * A shared singleton, because the message carries no state.
     */
    fun message() = "profiled packages cleanup"

    override fun invoke() = message()
}
