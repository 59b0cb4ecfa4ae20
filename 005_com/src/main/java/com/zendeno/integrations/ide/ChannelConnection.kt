/*
 * Wraps a pair of coroutine channels as a Connection: Message values go out through one and arrive
 * through the other.
 */
package com.zendeno.integrations.ide

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Connection implemented with coroutine channels.
 */
abstract class ChannelConnection(
    sendChannel: SendChannel<Message>,
    val receiveChannel: ReceiveChannel<Message>,
) : Connection {
    val sendChannel: SendChannel<Message> = sendChannel
}
