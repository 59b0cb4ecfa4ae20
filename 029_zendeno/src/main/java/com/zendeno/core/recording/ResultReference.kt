package com.zendeno.core.recording

/**
 * Same as ResultAdapter: casts the receiver to EventReceiver and returns its result.
 */
internal class ResultReference(private val receiver: Any?) : (Boolean) -> EventReceiver.Result {
    override fun invoke(filterSinks: Boolean): EventReceiver.Result = (receiver as EventReceiver).getResult(filterSinks)
}
