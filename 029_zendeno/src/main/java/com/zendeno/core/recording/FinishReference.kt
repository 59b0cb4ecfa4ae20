package com.zendeno.core.recording

/**
 * Same as FinishAdapter: casts the receiver to ProbeSession and calls finish.
 */
internal class FinishReference(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ProbeSession).finish()
    }
}
