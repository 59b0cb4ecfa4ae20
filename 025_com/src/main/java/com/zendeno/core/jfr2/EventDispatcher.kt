/*
 * Routes JMC event arrays to coroutine channels by event type identifier. Consumers subscribe
 * before dispatch runs, and each gets one channel for all the types it names. dispatch wraps each
 * array in a read-only IItemIterable and sends that same wrapper to every channel subscribed to
 * its type. closeAll then closes every channel so that receiving loops can end.
 */
package com.zendeno.core.jfr2

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.item.ItemIterableToolkit
import org.openjdk.jmc.flightrecorder.internal.EventArray
import java.util.function.Predicate

class EventDispatcher {
    private val typeToChannels: MutableMap<String, MutableList<Channel<IItemIterable>>> = HashMap()
    fun subscribe(vararg types: String): ReceiveChannel<IItemIterable> {
        val channel = Channel<IItemIterable>()
        // A type listed twice adds the channel twice, so that channel receives each matching array
        // twice.
        for (type in types) typeToChannels.getOrPut(type) { ArrayList() }.add(channel)
        return channel
    }

    suspend fun dispatch(eventArrays: Array<EventArray>) {
        for (eventArray in eventArrays) {
            val channelList = typeToChannels[eventArray.type.identifier] ?: continue
            val iterable = EventArrayIterable(eventArray)
            // The channels are unbuffered, so each send suspends until that subscriber receives. A
            // subscriber that stops receiving therefore holds up dispatch.
            for (channel in channelList) channel.send(iterable)
        }
    }

    fun closeAll() {
        // A channel subscribed to several types is closed once per type, and closing a channel
        // that is already closed has no further effect.
        for (channels in typeToChannels.values) for (channel in channels) channel.close()
    }

    class EventArrayIterable(private val eventArray: EventArray) : IItemIterable {
        override fun hasItems(): Boolean {
            return !eventArray.events.isEmpty()
        }

        override fun getItemCount(): Long {
            return eventArray.events.size.toLong()
        }

        override fun getType(): IType<IItem> {
            return eventArray.type
        }

        override fun apply(predicate: Predicate<IItem>): IItemIterable {
            return applyFilter(this, predicate)
        }

        /**
         * Each call starts a new iterator, so subscribers sharing this wrapper can each iterate it
         * independently.
         */
        override fun iterator(): MutableIterator<IItem> {
            return EventArrayIterator(eventArray)
        }

        class EventArrayIterator(eventArray: EventArray) : MutableIterator<IItem> {
            val eventIterator: Iterator<IItem>
            override fun hasNext(): Boolean {
                return eventIterator.hasNext()
            }

            override fun next(): IItem {
                return eventIterator.next()
            }

            override fun remove() {
                throw UnsupportedOperationException()
            }

            init {
                eventIterator = eventArray.events.iterator()
            }
        }
    }
}

/**
 * The items of iterable that match predicate, as an iterable of the same type; the source is
 * filtered anew on each iteration.
 */
private fun applyFilter(iterable: IItemIterable, predicate: Predicate<IItem>): IItemIterable =
    ItemIterableToolkit.build({ iterable.stream().filter(predicate) }, iterable.type)
