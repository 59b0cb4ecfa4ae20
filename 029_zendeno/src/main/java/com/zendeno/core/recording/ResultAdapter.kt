package com.zendeno.core.recording

/**
 * Adapts an untyped receiver to a result fetch; a receiver that is not an EventReceiver fails with
 * ClassCastException.
 */
internal class ResultAdapter(private val receiver: Any?) : (Boolean) -> EventReceiver.Result {
    override fun invoke(filterSinks: Boolean): EventReceiver.Result = (receiver as EventReceiver).getResult(filterSinks)
}
