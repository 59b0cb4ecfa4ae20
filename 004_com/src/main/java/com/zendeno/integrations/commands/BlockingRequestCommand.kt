/*
 * Request command that names the response class R it expects.
 */
package com.zendeno.integrations.commands

abstract class BlockingRequestCommand<R : ResponseCommand>(sessionId: String) :
    RequestCommand(sessionId) {
    abstract val responseClass: Class<R>
}
