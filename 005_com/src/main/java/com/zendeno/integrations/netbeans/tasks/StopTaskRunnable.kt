/*
 * Wraps stopping an executor task as a Runnable, so it can be handed to another thread.
 */
package com.zendeno.integrations.netbeans.tasks

import org.openide.execution.ExecutorTask

internal class StopTaskRunnable(private val task: ExecutorTask) : Runnable {
    override fun run() {
        task.stop()
    }
}
