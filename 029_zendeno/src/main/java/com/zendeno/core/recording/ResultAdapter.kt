package com.zendeno.core.recording

/**
 * Adapts an untyped receiver to a result fetch; a receiver that is not a ProbeSession fails with
 * ClassCastException.
 */
internal class ResultAdapter(private val receiver: Any?) : (Boolean) -> ProbeSession.State {
    override fun invoke(filterSinks: Boolean): ProbeSession.State = (receiver as ProbeSession).getResult(filterSinks)
}
