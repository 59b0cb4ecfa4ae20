/*
 * Builds an IdeSession whose callbacks pass profiler events to a ProfilerConnection. Source
 * navigation and the profiled-package query each send a request, then block on a one-slot queue
 * until the answer arrives. Another callback looks up the session for its argument and stops that
 * session's unfinished task on the request processor. Errors and close events go back to the
 * connection.
 */
@file:JvmName("ProfilerBridge")

package com.zendeno.integrations.netbeans.bridge

import com.zendeno.integrations.netbeans.ZendeNoModule
import com.zendeno.integrations.serialization.IdeSession
import java.util.concurrent.ArrayBlockingQueue

fun createBridge(connection: ProfilerConnection): IdeSession =
    IdeSession(
        { m, ex -> onError(connection, m, ex) },
        {
            connection.activate()

            // the answer is handed back through the queue once the source lookup is done
            val queue = ArrayBlockingQueue<Boolean>(1)
            requestGoToSourceLocation(it.packageName, it.className,
                it.methodName, it.methodSignature, queue)
            try {
                // Waits with no timeout, so an answer that never comes holds this thread.
                queue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                false
            }
        },
        null,
        {
            val e = connection.findSession(it)
            val task = e?.task
            // A missing session or task, or a task that has already finished, leaves nothing to
            // stop.
            if (task != null && !task.isFinished) {
                ZendeNoModule.runInRequestProcessor {
                    task.stop()
                }
            }
        },
        { onClose(connection, it) },
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {
            val queue = ArrayBlockingQueue<List<String>>(1)
            requestProfiledPackages(queue)
            try {
                queue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                // An interrupted wait yields an empty package list.
                listOf<String>()
            }
        }
    )

private fun onError(connection: ProfilerConnection, s: String, e: Throwable?) {
    connection.reportError(s, e)
}

private fun onClose(connection: ProfilerConnection, s: String) {
    connection.activate()
}
