package com.zendeno.integrations.serialization

/**
 * Thrown by `initFromZendeNo` if the connection to ZendeNo could not be set up, for example when
 * the first message does not arrive or cannot be read.
 */
class ConnectionInitException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
