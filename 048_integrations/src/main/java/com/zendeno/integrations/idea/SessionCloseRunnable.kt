/*
 * When run, activates the session found by this id, if any.
 */
package com.zendeno.integrations.idea

internal class SessionCloseRunnable(private val sessionId: String) : Runnable {
    override fun run() {
        SessionManager.getInstance().findSession(sessionId)?.activate()
    }
}
