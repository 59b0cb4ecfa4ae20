/*
 * Can be called as a function; each call stops the wrapped profiler session.
 */
package com.zendeno.integrations.idea

internal class SessionHandlerLambda(private val session: ProfilerSession) : () -> Unit {
    override fun invoke() {
        runAction()
    }

    fun runAction() {
        session.stopSession()
    }
}
