package com.zendeno.integrations.commands

import java.util.concurrent.atomic.AtomicInteger

/**
 * Represents a request from the client to the server when the server is expected to send a reply.
 */
abstract class RequestCommand(sessionId: String) : Command(sessionId) {

    /**
     * The request id, used to map the response to the request
     */
    @Serialize
    val requestId: Int = nextId.getAndIncrement()

    /**
     * Ids start at 1 and are shared by every request subclass in this process, so each request
     * gets a distinct id.
     */
    companion object {

        private val nextId = AtomicInteger(1)
    }
}
