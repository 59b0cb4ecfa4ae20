/*
 * A session-scoped command with no payload and no legacy request form.
 */
package com.zendeno.integrations.commands

@Serialize
class CleanupFrontendSessionCommand(sessionId: String): Command(sessionId) {

    @Suppress("UNUSED")
    private constructor(): this("")
}
