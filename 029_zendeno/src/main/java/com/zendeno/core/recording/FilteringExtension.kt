package com.zendeno.core.recording

import com.zendeno.core.snapshot.events.EventCounter
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension

/**
 * Parser extension that puts a [FilteringSinkFactory] in front of the parser's own sink factory, so
 * the registry's handlers see the events and the kept events are capped per type.
 */
internal class FilteringExtension(
    private val map: MutableMap<String, EventCounter>,
    private val discard: Boolean,
    private val registry: HandlerRegistry
) : IParserExtension {

    override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory {
        return FilteringSinkFactory(subFactory, map, discard, registry)
    }
}
