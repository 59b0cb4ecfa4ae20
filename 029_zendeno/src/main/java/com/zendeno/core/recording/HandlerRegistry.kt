/*
 * Maps event type names to the handlers registered for them, holds the item limit that the
 * filtering sinks read, and finishes each handler once when asked. A parser extension built from
 * it gets the registry, the method filter map and the flag.
 */
package com.zendeno.core.recording

import com.zendeno.core.snapshot.events.EventCounter
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import java.util.Collections
import java.util.IdentityHashMap

class HandlerRegistry(internal val maxItems: Int) {
    internal val handlersByName = HashMap<String, MutableList<SinkHandler<*>>>()

    fun <T> register(eventType: String, handler: SinkHandler<T>): SinkHandler<T> = register(listOf(eventType), handler)

    fun <T> register(eventTypes: List<String>, handler: SinkHandler<T>): SinkHandler<T> {
        for (type in eventTypes) {
            // Registering a handler for the same type twice adds it twice, so it would get two
            // callbacks for that type.
            handlersByName.getOrPut(type) { ArrayList() }.add(handler)
        }
        return handler
    }

    fun flushAll() {
        // A handler registered for several event types is finished only once
        val seen = Collections.newSetFromMap(IdentityHashMap<SinkHandler<*>, Boolean>())
        // The order of onFinish calls follows the hash map's iteration and is not the order of
        // registration.
        for (handlers in handlersByName.values) {
            for (handler in handlers) {
                if (seen.add(handler)) handler.onFinish()
            }
        }
    }
    fun createExtension(filterMethods: Boolean, methodFilter: MutableMap<String, EventCounter>): IParserExtension {
        return FilteringExtension(methodFilter, filterMethods, this)
    }
}
