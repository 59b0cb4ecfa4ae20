/*
 * Wraps a parser sink factory so that each event type's sink first runs the callbacks that
 * registered handlers supply for that type and then goes to a base sink. The base sink either
 * forwards events to the wrapped sink up to the registry's per-type limit or drops them, as chosen
 * by the flag. Counters live in the shared map keyed by event type.
 */
package com.zendeno.core.recording

import com.zendeno.core.snapshot.events.EventCounter
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.ValueField

class FilteringSinkFactory internal constructor(
    private val factory: IEventSinkFactory,
    private val map: MutableMap<String, EventCounter>,
    private val discard: Boolean,
    private val registry: HandlerRegistry
) : IEventSinkFactory {

    override fun create(
        identifier: String, label: String?, category: Array<String>?,
        description: String?, dataStructure: List<ValueField>
    ): IEventSink {
        val sink = factory.create(identifier, label, category, description, dataStructure)
        // The counter is shared by every sink created for the same identifier, so the limit
        // applies per event type and not per sink.
        val counter = map.getOrPut(identifier) { EventCounter() }

        val baseSink = if (discard) IEventSink { os -> addLimitedEvent(counter, registry, sink, os) }
                       else IEventSink { os -> discardEvent(os) }

        val handlers = registry.handlersByName[identifier]
        val callbacks: Array<(Array<Any?>) -> Unit> = if (handlers != null) {
            val list = ArrayList<(Array<Any?>) -> Unit>()
            for (handler in handlers) {
                // A handler may return null for a type it does not want, and it then adds nothing.
                handler.createCallback(identifier, dataStructure)?.let(list::add)
            }
            list.toTypedArray()
        } else {
            emptyArray()
        }

        // With no callbacks the base sink is returned unwrapped, so events reach it without the
        // extra loop.
        return if (callbacks.isNotEmpty()) IEventSink { os -> dispatchToFunctions(callbacks, baseSink, os) }
               else baseSink
    }

    override fun flush() = factory.flush()

    private fun addLimitedEvent(counter: EventCounter, registry: HandlerRegistry, sink: IEventSink, os: Array<Any?>) {
        // Every event is counted, even past the limit: with maxItems 2 the third event raises the
        // count to 3 but is not forwarded.
        counter.count++
        if (counter.count <= registry.maxItems) sink.addEvent(os)
    }

    private fun discardEvent(os: Array<Any?>) {}

    private fun dispatchToFunctions(functions: Array<(Array<Any?>) -> Unit>, sink: IEventSink, os: Array<Any?>) {
        for (fn in functions) {
            fn(os)
        }
        sink.addEvent(os)
    }
}
