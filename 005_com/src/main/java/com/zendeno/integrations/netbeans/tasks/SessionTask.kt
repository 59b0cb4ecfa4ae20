/*
 * Pairs a process-unique session id, drawn from one shared atomic counter, with the executor task
 * running that session.
 */
package com.zendeno.integrations.netbeans.tasks

import org.openide.execution.ExecutorTask
import java.util.concurrent.atomic.AtomicInteger

class SessionTask {
    val sessionId: String = idCounter.incrementAndGet().toString()
    var task: ExecutorTask? = null

    companion object {
        private val idCounter = AtomicInteger()
    }
}
