package com.zendeno.core.comm.responses

import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to THREAD_DESCRIPTIONS: the recorded threads.
 */
class ThreadDescriptions(val threads: List<ThreadRecord>) : ProfilingData() {
    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
