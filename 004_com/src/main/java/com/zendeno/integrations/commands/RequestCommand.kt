package com.zendeno.integrations.commands

import java.util.concurrent.atomic.AtomicInteger

/**
 * A [Command] that can be answered by sending back a single [ResponseCommand].
 *
 * @property requestId the ID of this request, used to match responses. Note that
 *           this is not the ID of the session this applies to (see [sessionId]).
 */
abstract class RequestCommand(sessionId: String) : Command(sessionId) {

    companion object {
        /**
         * Shared across all request types and starting at 1, so IDs are unique within the process.
         */
        private val nextId = AtomicInteger(1)
    }

    /**
     * Assigned once per instance at construction, and atomically, so concurrent requests never get
     * the same ID.
     */
    @Serialize val requestId = nextId.getAndIncrement()

}
