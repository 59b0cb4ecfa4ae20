/*
 * Wraps the parser's sink for each event type, so every parsed event passes through a start
 * handler and any number of binding sinks before reaching storage. SinkFactory.create builds the
 * downstream sink, an optional handler and one value sink per binding. Each of them gets a
 * ChannelRecorder backed by per-thread DurationHolder roots. consumeEvent then runs the handler's
 * decision and feeds every binding sink. The shared consumed flag silences the handler once it
 * aborts, and ends parsing with AbortException when there are no bindings.
 */
package com.zendeno.core.event

import java.util.concurrent.atomic.AtomicReference

import com.zendeno.core.event.EventRecorder.AbortException
import com.zendeno.core.event.EventRecorder.ChannelKey
import com.zendeno.core.event.EventRecorder.ChannelRecorder
import com.zendeno.core.event.EventRecorder.Decision
import com.zendeno.core.event.EventRecorder.EventHandler
import com.zendeno.core.event.EventRecorder.ExtensionContext
import com.zendeno.core.event.EventRecorder.FieldBinding
import com.zendeno.core.event.EventRecorder.ValueSink
import com.zendeno.core.jfr.parser.sink.RecordingEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.parser.ValueField

class RecordingExtension(
    private val context: ExtensionContext?,
    private val bindings: List<FieldBinding>,
    private val consumed: AtomicReference<Boolean?>,
    private val threadMaps: MutableMap<Long, MutableMap<ChannelKey, DurationHolder>>,
    private val recorder: EventRecorder,
) : IParserExtension {
    override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory {
        return SinkFactory(subFactory, context, bindings, consumed, threadMaps, recorder)
    }

    class SinkFactory(
        private val factory: IEventSinkFactory,
        private val context: ExtensionContext?,
        private val bindings: List<FieldBinding>,
        private val consumed: AtomicReference<Boolean?>,
        private val threadMaps: MutableMap<Long, MutableMap<ChannelKey, DurationHolder>>,
        private val recorder: EventRecorder,
    ) : IEventSinkFactory {
        override fun create(
            identifier: String,
            label: String?,
            category: Array<String>?,
            description: String?,
            dataStructure: List<ValueField>,
        ): IEventSink {
            // The wrapped factory must produce RecordingEventSink instances, otherwise this cast
            // throws ClassCastException.
            val sink = factory.create(identifier, label, category, description, dataStructure) as RecordingEventSink

            // The handler is null when there is no context or the context has no start handler.
            val handler = context?.startHandler?.createHandler(identifier, newRecorder(dataStructure, context, label))

            val handlers = bindings.map { binding ->
                binding.getSinkFactory().createSink(
                    identifier,
                    newRecorder(dataStructure, binding, label)
                )
            }

            return IEventSink { os ->
                consumeEvent(consumed, bindings, handler, sink, handlers, os)
            }
        }

        // Each parsing thread gets its own holder per channel
        private fun newRecorder(list: List<ValueField>, key: ChannelKey, label: String?): ChannelRecorder {
            val currentThreadId = Thread.currentThread().threadId()
            // The holder belongs to the thread that calls create, not necessarily to the thread
            // that later feeds events.
            val channelMap = threadMaps.computeIfAbsent(currentThreadId) { mutableMapOf() }
            // The same thread and key always get the same holder, so recorders created for
            // different event types share one root.
            val roots = channelMap.computeIfAbsent(key) { DurationHolder() }
            return com.zendeno.core.event.ChannelRecorder(
                roots,
                list,
                label
            )
        }

        override fun flush() {
            factory.flush()
        }

        private fun consumeEvent(
            consumed: AtomicReference<Boolean?>,
            bindings: List<FieldBinding>,
            handler: EventHandler?,
            channel: RecordingEventSink,
            handlers: List<ValueSink>,
            os: Array<Any?>,
        ) {
            // Once consumption is done and nothing else listens, every further event aborts
            // parsing.
            if (consumed.get() == true && bindings.isEmpty()) {
                throw AbortException()
            }
            // After an abort the handler is skipped, but binding sinks still receive events.
            if (handler != null && consumed.get() != true) {
                val decision = handler.decide(os)
                if (decision == Decision.ABORT) {
                    consumed.set(true)
                    if (bindings.isEmpty()) {
                        throw AbortException()
                    }
                } else if (decision == Decision.CREATE_AND_CONSUME) {
                    // The item is built from a shallow copy of the array, so later changes to os
                    // do not reach it.
                    val item = channel.itemFactory.createItem(os.copyOf())
                    handler.consumeEvent(item)
                } else if (decision == Decision.CREATE) {
                    // Only CREATE stores the raw event downstream; any other decision adds nothing
                    // there.
                    channel.addEvent(os)
                }
            }
            // Binding sinks get every event whatever the handler decided.
            for (sub in handlers) {
                sub.accept(os)
            }
        }

    }
}
