package com.zendeno.core.recording

/**
 * Adapts an untyped receiver to a no-argument finish call; a receiver that is not a ProbeSession
 * fails with ClassCastException.
 */
internal class FinishAdapter(private val receiver: Any?) : () -> Unit {

    override fun invoke() {
        (receiver as ProbeSession).finish()
    }
}
