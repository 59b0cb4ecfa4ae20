package com.zendeno.integrations.launcher

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Connection whose frames are sent to and received from coroutine channels; it counts as
 * connected while it is open.
 */
abstract class ChannelConnection(
    val sender: SendChannel<Frame>,
    val receiver: ReceiveChannel<Frame>,
) : Connection {
    abstract val isOpen: Boolean

    override val isConnected: Boolean
        get() = isOpen
}
