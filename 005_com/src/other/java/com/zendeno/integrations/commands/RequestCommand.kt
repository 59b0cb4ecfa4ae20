package com.zendeno.integrations.commands

import java.util.concurrent.atomic.AtomicInteger

/**
 * Base class for commands that have associated response.
 *
 * @see BlockingRequestCommand
 */
abstract class RequestCommand(sessionId: String) : Command(sessionId) {

    /**
     * Assigned once at construction from a shared counter, so ids increase across all request
     * kinds.
     */
    @Serialize val requestId = nextId.getAndIncrement()

    companion object {

        // Starts at 1, so 0 can serve as a placeholder id in response constructors.
        private val nextId = AtomicInteger(1)

    }

}
