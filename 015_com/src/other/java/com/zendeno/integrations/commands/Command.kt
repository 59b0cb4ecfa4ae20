/*
 * Root of the serialized commands; each one carries a session id, with null stored as an empty
 * string.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.AbstractRequest

abstract class Command(sessionId: String?) {

  @Serialize
  var sessionId: String = sessionId ?: ""

  /**
   * Returns null unless a subclass maps the command to a protocol request.
   */
  open fun toLegacyRequest(): AbstractRequest? = null
}
