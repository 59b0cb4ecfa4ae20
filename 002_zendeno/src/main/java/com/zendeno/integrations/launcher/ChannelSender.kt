package com.zendeno.integrations.launcher

import kotlinx.coroutines.CoroutineScope

/**
 * Signals the loop channel of the connection.
 */
internal class ChannelSender(
    private val outer: Connection2
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Suspends until the loop channel accepts the signal; the result is always true.
        outer.loopChannel.send(Unit)
        return true
    }
}
