package com.zendeno.integrations.serialization

/**
 * Thrown by `initFromZendeNo` if the ZendeNo and IDE parts of a plugin
 * cannot agree on a communication protocol.
 */
class ProtocolMismatchException : Exception()
