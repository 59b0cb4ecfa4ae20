/*
 * Builds an agent connector whose callbacks forward to the session manager or the command
 * dispatcher. Navigation requests and profiled-package requests block their calling thread on a
 * one-slot queue until the dispatcher answers. A stop request instead hands the task to the
 * request processor, so the calling thread does not stop it itself.
 */
@file:JvmName("SessionCallbackFactory")

package com.zendeno.integrations.netbeans.tasks

import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.connection.AgentConnector
import com.zendeno.integrations.netbeans.ZendeNoModule
import java.util.concurrent.ArrayBlockingQueue

fun createCallbacks(sessionHandler: ProfilingSessionManager): AgentConnector {
    return AgentConnector(
        { msg: String, ex: Exception? ->
            sessionHandler.onError(msg, ex)
        },
        { command: NavigationCommand ->
            // Bring NetBeans to front and then navigate to the method
            sessionHandler.bringIdeToFront()

            // Holds the single success flag from the dispatcher, which take() waits for without a
            // timeout.
            val queue = ArrayBlockingQueue<Boolean>(1)
            CommandDispatcher.navigateToMethod(
                command.packageName,
                command.className,
                command.methodName,
                command.methodSignature,
                queue
            )
            try {
                 queue.take()
            } catch (e: InterruptedException) {
                 e.printStackTrace()
                 // An interrupt makes the navigation result false.
                 false
            }
        },
        stopSessionHandler = { sessionId: String ->
            // Stop the session's task if it is still running
            val session = sessionHandler.getSession(sessionId)
            session?.task?.let { task ->
                if (!task.isFinished) {
                    ZendeNoModule.runInRequestProcessor(StopTaskRunnable(task))
                }
            }
        },
        activateHandler = { _: String ->
            sessionHandler.bringIdeToFront()
        },
        profiledPackagesHandler = ProfiledPackagesQuery::queryProfiledPackages
    )
}
