/*
 * Routes flight-recording event arrays to subscribers by event type identifier. Subscribe
 * registers one channel under the given ids. Dispatch wraps each array as an IItemIterable and
 * sends it to every channel registered for that array's type. CloseAll then closes the channels.
 * Subscriptions must come before dispatch, since arrays whose type has no channel are skipped.
 */
package com.zendeno.core.recording

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.openjdk.jmc.common.IPredicate
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.internal.EventArray

class ContentElement {

    /**
     * Maps a type identifier to its channels. A channel subscribed with a repeated id is listed
     * twice and receives each matching array twice.
     */
    private val typeToChannels = HashMap<String, MutableList<Channel<IItemIterable>>>()

    // One rendezvous channel is registered for every given type identifier
    fun subscribe(vararg types: String): ReceiveChannel<IItemIterable> {
        val ch = Channel<IItemIterable>()
        for (id in types) {
            typeToChannels.getOrPut(id) { mutableListOf() }.add(ch)
        }
        return ch
    }

    /**
     * Read-only view of an EventArray's events, whose iterator rejects remove.
     */
    class EventArrayIterable(private val eventArray: EventArray) : IItemIterable {
        override fun getItemCount(): Long = eventArray.events.size.toLong()
        override fun hasItems(): Boolean = eventArray.events.isNotEmpty()
        override fun getType(): IType<IItem> = eventArray.type
        override fun apply(predicate: IPredicate<IItem>): IItemIterable = RecordingUtil.filterItems(this, predicate)
        override fun iterator(): Iterator<IItem> = object : MutableIterator<IItem> {
            private val delegate = eventArray.events.iterator()
            override fun hasNext() = delegate.hasNext()
            override fun next() = delegate.next()
            override fun remove() { throw UnsupportedOperationException() }
        }
    }

    /**
     * Each send suspends until that subscriber receives, so one slow consumer delays delivery to
     * all later channels and arrays.
     */
    suspend fun dispatch(arrays: Array<EventArray>) {
        for (eventArray in arrays) {
            val item = EventArrayIterable(eventArray)
            val channels = typeToChannels[eventArray.type.identifier] ?: continue
            for (ch in channels) {
                ch.send(item)
            }
        }
    }

    fun closeAll() {
        for (list in typeToChannels.values) {
            for (ch in list) {
                ch.close()
            }
        }
    }
}
