/*
 * A request command that declares the class of its expected response.
 */
package com.zendeno.integrations.commands

abstract class BlockingRequestCommand<R: ResponseCommand>(sessionId: String): RequestCommand(sessionId) {

    abstract val responseClass: Class<R>

}
