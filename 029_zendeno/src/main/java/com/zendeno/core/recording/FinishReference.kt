package com.zendeno.core.recording

/**
 * Same as FinishAdapter: casts the receiver to EventReceiver and calls finish.
 */
internal class FinishReference(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as EventReceiver).finish()
    }
}
