/*
 * Runnable whose run does nothing, for callers that need a task.
 */
package com.zendeno.core.recording

class NoOpRunnableC : Runnable {
    override fun run() {
        // No operation
    }
}
