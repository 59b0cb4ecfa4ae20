package com.zendeno.core.snapshot

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.internal.EventArray

/**
 * Routes [EventArray]s to per-consumer [Channel]s selected by event type identifier.
 *
 * Each consumer subscribes to the event types it cares about and receives a channel
 * over which matching events arrive as [EventArrayIterable]s.
 */
class EventDispatcher {
    private val typeToChannels = HashMap<String, MutableList<Channel<IItemIterable>>>()

    fun subscribe(vararg types: String): ReceiveChannel<IItemIterable> {
        // Rendezvous channel: dispatch suspends until this consumer receives, so every subscriber
        // must keep draining.
        val ch = Channel<IItemIterable>()
        for (t in types) {
            // One channel listed under several types receives all of them in dispatch order.
            typeToChannels.getOrPut(t) { mutableListOf() }.add(ch)
        }
        return ch
    }

    suspend fun dispatch(eventArrays: Array<EventArray>) {
        for (eventArray in eventArrays) {
            val iterable = EventArrayIterable(eventArray)
            // Types with no subscriber are skipped; the same iterable is shared by every matching
            // channel.
            typeToChannels[eventArray.type.identifier]?.forEach { ch: Channel<IItemIterable> ->
                ch.send(iterable)
            }
        }
    }

    /**
     * A channel subscribed to several types appears in several lists and is closed more than once;
     * close on a closed channel returns false.
     */
    fun closeAll() {
        for (list in typeToChannels.values) {
            for (ch in list) {
                ch.close()
            }
        }
    }
}
