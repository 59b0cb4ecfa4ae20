/*
 * Hooks into the JMC parser as an extension. Whenever the parser asks for a sink factory, this
 * wraps the given factory in an EventSinkFactoryWrapper that carries the shared records map,
 * reader, consumer factory and flag reference.
 */
package com.zendeno.core.field.accessor

import com.zendeno.core.model.CallTreeNode2
import java.util.concurrent.atomic.AtomicReference
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension

class SinkExtension internal constructor(
    private val records: Map<Long, CallTreeNode2>,
    private val recording: JfrEventReader,
    private val context: JfrEventReader.RecordingConsumerFactory,
    private val flag: AtomicReference<Boolean?>
) : IParserExtension {
    override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory {
        return EventSinkFactoryWrapper(subFactory, records, recording, context, flag)
    }
}
