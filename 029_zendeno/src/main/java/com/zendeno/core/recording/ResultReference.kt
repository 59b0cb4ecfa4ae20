package com.zendeno.core.recording

/**
 * Same as ResultAdapter: casts the receiver to ProbeSession and returns its result.
 */
internal class ResultReference(private val receiver: Any?) : (Boolean) -> ProbeSession.State {
    override fun invoke(filterSinks: Boolean): ProbeSession.State = (receiver as ProbeSession).getResult(filterSinks)
}
