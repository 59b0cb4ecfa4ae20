package com.zendeno.integrations.launcher

/**
 * One binary message exchanged over a connection.
 */
class Frame(val bytes: ByteArray)
