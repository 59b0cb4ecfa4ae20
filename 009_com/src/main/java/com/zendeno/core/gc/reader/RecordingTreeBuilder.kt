/*
 * Turns recorded event lists into SampledEvent results and a call tree of sample totals.
 * buildItems first runs events whose items are fully loaded through handlers from the given
 * factory, and keeps the items a handler answers CREATE for. It then re-parses the recording's
 * chunks in batches for event types whose item lists are incomplete. A filter, an
 * EventSinkExtension that routes each parsed event through a handler, and an EventCollector are
 * added to the parser for this pass. Totals build up in per-thread root nodes, which are flushed
 * into the caller's root when buildItems ends. A shared stopped flag lets an ABORT on one parser
 * thread end parsing on the others.
 */
package com.zendeno.core.gc.reader

import com.zendeno.agent.protocol.AgentMessage
import com.zendeno.core.events.MethodDescResolver
import com.zendeno.core.events.jfr.ChunkLoader
import com.zendeno.core.events.jfr.EventCollector
import com.zendeno.core.events.jfr.SampledEvent
import com.zendeno.core.events.jfr.items.ItemValues
import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.MethodInfo
import com.zendeno.core.source.progress.ErrorListener
import com.zendeno.core.source.progress.ProgressEvent
import com.zendeno.core.source.progress.ProgressMessage
import com.zendeno.core.source.session.SessionEvent
import com.zendeno.core.symbols.SymbolTable
import com.zendeno.core.util.VisitorAdapter
import com.zendeno.core.util.stats.counter.Counter
import com.zendeno.core.util.stats.counter.IntCounter

import java.io.RandomAccessFile
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.flightrecorder.CouldNotLoadRecordingException
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField
import org.openjdk.jmc.flightrecorder.parser.filter.FilterExtension

class RecordingTreeBuilder : SessionEvent {
    fun interface EventConsumerFactory {
        fun consume(identifier: String, resolver: FrameResolver): EventHandler
    }

    fun interface EventHandler {
        fun consume(values: Array<Any>): Decision
    }

    fun interface FrameDescriber {
        fun getMethodDesc(frame: IMCFrame?): CallInfo?
    }

    enum class Decision {
        SKIP,
        CREATE,
        ABORT,
    }

    private class AbortParsingException : Exception()

    inner class FrameResolver(
        private val root: CallTreeNode,
        val valueFields: List<ValueField>,
    ) : FrameDescriber {
        var counter: Counter = IntCounter(0)

        private val nodeCache = IdentityHashMap<IMCStackTrace, CallTreeNode>()
        private val descCache = IdentityHashMap<IMCFrame, CallInfo>()

        override fun getMethodDesc(frame: IMCFrame?): CallInfo? {
            if (frame == null) {
                return null
            }
            // Unresolvable frames are cached as the placeholder description
            val desc = descCache.getOrPut(frame) {
                // getOrPut treats a stored null as absent, so unresolved frames are stored as the
                // placeholder and are not resolved again.
                resolver.resolve(frame, this@RecordingTreeBuilder.symbols) ?: this@RecordingTreeBuilder.unknownDesc
            }
            // The placeholder is mapped back to null for callers.
            return desc.takeIf { it != this@RecordingTreeBuilder.unknownDesc }
        }

        fun addSample(stack: IMCStackTrace?, size: Long) {
            if (stack == null) {
                return
            }
            // The cache is keyed by identity, so a repeated trace object reuses its leaf node
            // without converting the stack again.
            val node = nodeCache.getOrPut(stack) {
                var cursor = root
                // The converted list is reversed, so the path below root starts with the trace's
                // last frame.
                for (method in this@RecordingTreeBuilder.convertStack(stack).asReversed()) {
                    cursor = cursor.getOrAddChild(method, CallTreeNode.NODE_FACTORY)
                }
                cursor
            }
            // A size of Long.MIN_VALUE adds 0 to the value but still counts as one sample.
            node.addTotals(if (size == Long.MIN_VALUE) 0L else size, 1)
        }
    }

    private val rootFrame: FrameRecord
    private val file: RandomAccessFile?
    private val chunks: List<ChunkInfo>?
    internal val symbols: SymbolTable?
    internal val resolver: MethodDescResolver
    /**
     * Sentinel that getMethodDesc uses to cache frames the resolver could not describe.
     */
    internal val unknownDesc: CallInfo = CallInfo("")
    private val frameDescs: FrameDescriber

    constructor(
        rootFrame: FrameRecord,
        file: RandomAccessFile?,
        chunks: List<ChunkInfo>?,
        symbols: SymbolTable?,
        resolver: MethodDescResolver,
    ) {
        this.rootFrame = rootFrame
        this.file = file
        this.chunks = chunks
        this.symbols = symbols
        this.resolver = resolver
        // Unlike FrameResolver, this describer resolves each frame again on every call, with no
        // cache.
        this.frameDescs = FrameDescriber { frame ->
            frame?.let { resolver.resolve(it, symbols) }
        }
    }

    fun getRootFrame(): FrameRecord = rootFrame

    fun getFrameDescs(): FrameDescriber = frameDescs

    override fun handleMessage(message: AgentMessage?, id: Int) {
        // Builder sessions are offline and read-only, so agent messages are rejected.
        throw UnsupportedOperationException()
    }

    override fun isReadOnly(): Boolean = true

    override fun isOffline(): Boolean = true

    /**
     * One build at a time per instance, since the per-call node map and progress state are built
     * fresh for each call.
     */
    @Synchronized
    fun buildItems(
        events: List<EventRecord>,
        root: CallTreeNode,
        listener: ErrorListener,
        factory: EventConsumerFactory,
    ): List<SampledEvent> {
        // Keyed by thread id; synchronized because parser threads add their roots concurrently
        // through computeIfAbsent.
        val nodes = Collections.synchronizedMap(HashMap<Long, CallTreeNode>())
        val result = ArrayList<SampledEvent>()
        try {
            // The calling thread's root takes the totals from fully loaded events.
            val threadRoot = CallTreeNode(0L, 0)
            val threadId = Thread.currentThread().threadId()
            nodes[threadId] = threadRoot
            // An event whose item list is shorter than its count must be re-read from the file,
            // and its type identifier selects what the filter keeps.
            val incompleteEvents = events.filter { it.items.size != it.count }
            val identifiers = incompleteEvents.map { it.eventType.identifier }.toSet()
            // Progress is reported as indeterminate (-1) when nothing is re-parsed, there is no
            // file, or there are fewer than 7 chunks; null chunks count as 0.
            if (identifiers.isEmpty() || file == null || (chunks?.size ?: 0) < 7) {
                listener.progressAvailable(ProgressEvent(ProgressMessage.COLLECTING_DATA, -1, false))
            }
            val completeEvents = events.filter { it.items.size == it.count }
            for (event in completeEvents) {
                val items = ArrayList<IItem>()
                val handler = factory.consume(event.eventType.identifier, FrameResolver(threadRoot, event.values))
                // One values array is reused for every item, so each fill overwrites what the
                // handler saw for the previous item.
                val values = Array<Any>(event.values.size) { Unit }
                var abort = false
                for (item in event.items) {
                    (item as ItemValues).fill(values, values.size)
                    val decision = handler.consume(values)
                    if (decision == Decision.ABORT) {
                        abort = true
                        break
                    }
                    if (decision == Decision.CREATE) {
                        items.add(item)
                    }
                }
                // Items accepted before an ABORT are still added to the result before returning.
                if (items.isNotEmpty()) {
                    result.add(SampledEvent(items.toTypedArray(), event.eventType, frameNames(event), event.values))
                }
                if (abort) {
                    return result
                }
            }
            if (identifiers.isNotEmpty() && file != null && chunks != null) {
                // Progress is only reported for recordings with at least 7 chunks
                val totalChunks = if (chunks.size >= 7) chunks.size else 0
                val chunkBatchSize = ChunkLoader.batchSize()
                var progress = 0
                // The counter and its report are guarded together, so concurrent callbacks cannot
                // lose increments or report out of order.
                val progressLock = Any()
                for (chunkBatch in chunks.chunked(chunkBatchSize)) {
                    val collected = EventCollector()
                    // A fresh flag per batch; a sink sets it when a handler returns ABORT.
                    val stopped = AtomicReference<Boolean?>(false)
                    val parserExtensions =
                        ParserExtensionRegistry.getParserExtensions() + listOf(
                            FilterExtension { identifiers.contains(it) },
                            EventSinkExtension(nodes, this, factory, stopped),
                            collected.extension(),
                        )
                    try {
                        // Each batch is loaded from the same file; only the chunks in chunkBatch
                        // are supplied.
                        ChunkLoader.load(
                            {
                                if (totalChunks > 0) {
                                    synchronized(progressLock) {
                                        progress++
                                        listener.progressAvailable(
                                            ProgressEvent(ProgressMessage.COLLECTING_DATA, 100 * progress / totalChunks, false),
                                        )
                                    }
                                }
                            },
                            parserExtensions,
                            FlightRecordingLoader.createChunkSupplier(file, chunkBatch),
                            true,
                            true,
                            chunkBatchSize,
                        )
                    } catch (failure: CouldNotLoadRecordingException) {
                        // An abort or interrupt ends the batch quietly, keeping what was
                        // collected; any other load failure propagates.
                        if (failure.cause !is AbortParsingException && failure.cause !is InterruptedException) {
                            throw failure
                        }
                    }
                    result.addAll(collected.collected())
                    // After an abort, later batches are not parsed.
                    if (stopped.get() == true) {
                        return result
                    }
                }
            }
        } finally {
            // Runs on normal return, early return and failure, so partial per-thread totals still
            // reach root.
            flushNodes(nodes.values, root)
        }
        return result
    }

    private fun flushNodes(nodes: Collection<CallTreeNode>, root: CallTreeNode) {
        // Each per-thread root is handed to a NodeFinalizer for root, and then the whole tree's
        // totals are propagated upward.
        nodes.forEach(NodeFinalizer(root))
        root.visit(ParentPropagator())
    }

    /**
     * Walks up the parent chain and reverses it, so an event at frame b under a under the
     * outermost frame yields [a, b].
     */
    fun frameNames(event: EventRecord): Array<String> {
        val frames = ArrayList<String>()
        var frame: FrameRecord? = event.frame
        // The outermost frame has no parent and is not part of the path
        while (frame != null && frame.parent != null) {
            frames.add(frame.name)
            frame = frame.parent
        }
        return frames.asReversed().toTypedArray()
    }

    /**
     * A null trace gives null rather than an empty list.
     */
    fun toStackFrames(trace: IMCStackTrace?): List<MethodInfo>? = trace?.let(::convertStack)

    /**
     * Frames the resolver cannot describe are dropped, and every method gets 0 as its second
     * argument.
     */
    internal fun convertStack(trace: IMCStackTrace): List<MethodInfo> {
        val methods = ArrayList<MethodInfo>()
        trace.frames?.forEach { frame ->
            if (frame != null) {
                resolver.resolve(frame, symbols)?.let { methods.add(MethodInfo(it.name, 0)) }
            }
        }
        // A truncated trace gets the resolver's unknown method appended after its real frames.
        if (trace.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
            methods.add(MethodInfo(resolver.unknown().name, 0))
        }
        return methods
    }

    /**
     * Inserts EventSinkFactoryWrapper into the parser's chain of sink factories.
     */
    class EventSinkExtension(
        private val threadRoot: MutableMap<Long, CallTreeNode>,
        private val outer: RecordingTreeBuilder,
        private val resolver: EventConsumerFactory,
        private val stopped: AtomicReference<Boolean?>,
    ) : IParserExtension {
        override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory =
            EventSinkFactoryWrapper(subFactory, threadRoot, outer, resolver, stopped)
    }

    class EventSinkFactoryWrapper(
        private val delegate: IEventSinkFactory,
        private val nodes: MutableMap<Long, CallTreeNode>,
        private val outer: RecordingTreeBuilder,
        private val handlerFactory: EventConsumerFactory,
        private val stopped: AtomicReference<Boolean?>,
    ) : IEventSinkFactory {
        override fun create(
            identifier: String,
            label: String?,
            category: Array<String>?,
            description: String?,
            dataStructure: List<ValueField>,
        ): IEventSink {
            val currentDelegate = delegate.create(identifier, label, category, description, dataStructure)
            // Each parser thread accumulates into its own root node
            val currentNode = nodes.computeIfAbsent(Thread.currentThread().threadId()) { CallTreeNode(0L, 0) }
            val currentHandler = handlerFactory.consume(identifier, com.zendeno.core.gc.reader.FrameResolver(currentNode, dataStructure))
            return IEventSink { values ->
                if (stopped.get() == true) {
                    throw AbortParsingException()
                }
                val decision = currentHandler.consume(values)
                // The flag is set before throwing, so other sinks stop too; buildItems accepts the
                // exception when it arrives as the cause of CouldNotLoadRecordingException.
                if (decision == Decision.ABORT) {
                    stopped.set(true)
                    throw AbortParsingException()
                }
                if (decision == Decision.CREATE) {
                    // Only CREATE passes the event to the delegate sink; SKIP drops it.
                    currentDelegate.addEvent(values)
                }
            }
        }

        override fun flush() {
            delegate.flush()
        }
    }

    /**
     * Post-order, so children add into a parent before it adds into its own parent: a leaf of 5
     * under a parent of 2 leaves the parent at 7, which then passes 7 up.
     */
    class ParentPropagator : VisitorAdapter<CallTreeNode>() {
        override fun postVisit(node: CallTreeNode) {
            node.parent?.addTotals(node.value, node.sampleCount)
        }
    }

    companion object Settings {
        @JvmStatic
        val initialItems: Int
            get() = System.getProperty("zendeno.jfrInitialItems", "10000").toInt()

        @JvmStatic
        fun hasEnoughItems(events: List<EventRecord>): Boolean {
            val threshold = initialItems
            return events.any { it.items.size >= threshold }
        }
    }
}
