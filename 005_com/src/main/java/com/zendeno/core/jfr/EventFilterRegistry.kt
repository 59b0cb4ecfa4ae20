/*
 * Routes JFR parser events to handlers registered per event type id, and caps how many events
 * reach the downstream sink. createParserExtension wraps the parser's sink factory. For each event
 * type, the wrapper builds a sink that runs the applicable handler functions and then a counting
 * sink. Counts go into the caller's map, keyed by type id. Handlers must be registered before the
 * parser creates sinks, because each create call reads the handler list once.
 */
package com.zendeno.core.jfr

import com.zendeno.core.engine.events.EventCounter
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.Collections
import java.util.IdentityHashMap

class EventFilterRegistry(
    private val maxItems: Int
) {
    /**
     * One handler can sit in several lists after registerAll.
     */
    private val handlers: HashMap<String, MutableList<EventHandler<*>>> = HashMap()

    fun <T> register(eventTypeId: String, handler: EventHandler<T>): EventHandler<T> {
        return registerAll(listOf(eventTypeId), handler)
    }

    fun <T> registerAll(eventTypeIds: List<String>, handler: EventHandler<T>): EventHandler<T> {
        for (eventTypeId in eventTypeIds) {
            val list = handlers.get(eventTypeId) ?: ArrayList<EventHandler<*>>().also { handlers.put(eventTypeId, it) }
            list.add(handler)
        }
        return handler
    }

    /**
     * Resets each distinct handler once, even when it is registered under several ids; the set
     * compares by reference rather than equals.
     */
    fun closeAll() {
        val seen = Collections.newSetFromMap(
            IdentityHashMap<EventHandler<*>, Boolean>()
        )
        for (list in handlers.values) {
            for (handler in list) {
                if (seen.add(handler)) {
                    handler.reset()
                }
            }
        }
    }

    fun createParserExtension(countEvents: Boolean, counters: MutableMap<String, EventCounter>): IParserExtension {
        return ParserExtensionImpl(counters, countEvents, this)
    }

    private class ParserExtensionImpl(
        private val map: MutableMap<String, EventCounter>,
        private val countEvents: Boolean,
        private val registry: EventFilterRegistry
    ) : IParserExtension {

        override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory {
            return FilteringEventSinkFactory(subFactory, map, countEvents, registry)
        }
    }

    private class FilteringEventSinkFactory(
        private val factory: IEventSinkFactory,
        private val map: MutableMap<String, EventCounter>,
        private val countEvents: Boolean,
        private val registry: EventFilterRegistry
    ) : IEventSinkFactory {

        override fun create(
            identifier: String,
            label: String?,
            category: Array<String>?,
            description: String?,
            dataStructure: List<ValueField>
        ): IEventSink {
            var targetSink = factory.create(identifier, label, category, description, dataStructure)
            // getOrPut reuses the counter if this identifier is created again, so the cap spans
            // all sinks of that type.
            val counter = map.getOrPut(identifier) { EventCounter() }

            // Forward only the first maxItems events of this type when counting, otherwise drop them
            val registrySink = if (countEvents) {
                IEventSink { values ->
                    counter.count += 1L
                    // With maxItems 2, events one and two are forwarded and the third makes count
                    // 3 and is dropped, but counting continues, so the map ends with the full
                    // total.
                    if (counter.count <= registry.maxItems) {
                        targetSink.addEvent(values)
                    }
                }
            } else {
                IEventSink { }
            }

            // Get all handlers registered for this event type ID
            val applicableHandlers = registry.handlers[identifier]
            // createHandler may return null for a handler that does not apply to this data
            // structure, and mapNotNull skips it; the array is built once per sink, not per event.
            val eventFunctions = applicableHandlers?.let { list ->
                list.mapNotNull { it.createHandler(identifier, dataStructure) }
            }?.toTypedArray() ?: arrayOf()

            val sink = if (eventFunctions.isNotEmpty()) {
                // Handlers see every event, including those past maxItems or dropped when counting
                // is off, because they run before registrySink.
                IEventSink { os ->
                    for (function in eventFunctions) {
                        function(os)
                    }
                    registrySink.addEvent(os)
                }
            } else {
                registrySink
            }

            return sink
        }

        override fun flush() {
            factory.flush()
        }

    }
}
