/*
 * Request command whose subclasses name the response class R they expect.
 */
package com.zendeno.integrations.commands

abstract class BlockingRequestCommand<R : ResponseCommand>(sessionId: String) : RequestCommand(sessionId) {
    abstract fun getResponseClass(): Class<R>
}
