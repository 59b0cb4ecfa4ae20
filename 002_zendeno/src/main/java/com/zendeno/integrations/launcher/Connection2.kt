package com.zendeno.integrations.launcher

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The launcher's current connection, the job that serves it and the channel that wakes the loop
 * waiting on it.
 */
class Connection2 {
    /**
     * Rendezvous channel: a send suspends until the loop takes the signal.
     */
    val loopChannel = Channel<Unit>()

    var connection: Connection? = null

    var job: Job? = null

    /**
     * Closes the given connection and forgets it if it is the current one.
     */
    suspend fun closeConnection(connection: Connection?) {
        if (connection == null) {
            return
        }
        if (this.connection === connection) {
            this.connection = null
        }
        connection.close()
    }
}
