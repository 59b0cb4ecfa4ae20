/*
 * Blocks the caller until the command dispatcher puts the profiled package names into a one-slot
 * queue. The request argument itself is not read.
 */
package com.zendeno.integrations.netbeans.tasks

import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import java.util.concurrent.ArrayBlockingQueue

internal object ProfiledPackagesQuery {
    fun queryProfiledPackages(request: ProfiledPackagesRequestCommand): List<String> {
        val queue = ArrayBlockingQueue<List<String>>(1)
        CommandDispatcher.requestProfiledPackages(queue)
        return try {
            queue.take()
        } catch (e: InterruptedException) {
            // The wait has no timeout; an interrupt prints its trace and returns an empty list.
            e.printStackTrace()
            emptyList()
        }
    }
}
