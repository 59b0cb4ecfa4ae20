/*
 * Turns the events of a flight recording into call trees and keeps the events that per-type
 * handlers choose to keep. collectEvents first sends entries whose items are all in memory to the
 * handlers, then re-reads the recording chunks for the other entries, batch by batch, using parser
 * extensions. Each thread that records samples has its own root in a shared map, and those roots
 * are merged into the caller's result tree at the end. MethodDescCache maps frames and stack
 * traces to tree nodes, and EventSinkFactoryWrapper applies the handlers' SKIP, CREATE and ABORT
 * decisions while the parser runs.
 */
package com.zendeno.core.field.accessor

import com.zendeno.agent.event.AgentEvent
import com.zendeno.core.field.NodeFactory
import com.zendeno.core.buffer.ChunkParallelism
import com.zendeno.core.buffer.ClassSink
import com.zendeno.core.buffer.EventCollector
import com.zendeno.core.field.buffer.RecordedItems.RecordedEventValue
import com.zendeno.core.mapping.RecordingWriter
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.snapshot.ProfilingData
import com.zendeno.core.model.events.ProgressListener
import com.zendeno.core.model.events.ProgressInfo
import com.zendeno.core.events.ProgressState
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.stats.counter.SampleCounter
import com.zendeno.core.util.stats.counter.SampleCounterImpl
import java.io.RandomAccessFile
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref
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

/**
 * Reads recorded events through handlers from a RecordingConsumerFactory; it does not accept agent
 * events pushed to it.
 */
class JfrEventReader(
    stackRoot: ModelNode,
    private val recordingFile: RandomAccessFile?,
    private val chunks: List<ChunkInfo>?,
    private val symbolTable: RecordingWriter?,
    private val methodResolver: NodeFactory,
) : ProfilingData() {
    // Placeholder cached for frames that cannot be resolved
    private val unknownMethod = MethodDescriptor2("")

    /**
     * Resolves each frame directly through methodResolver without caching; a null frame gives
     * null.
     */
    val frameResolver: MethodDescProvider = object : MethodDescProvider {
        override fun getMethodDesc(frame: IMCFrame?): MethodDescriptor2? {
            return if (frame != null) methodResolver.resolveFrame(frame, symbolTable) else null
        }
    }

    /**
     * Assigned from the constructor argument in init.
     */
    val stackRoot: ModelNode

    /**
     * Always throws, because this reader only takes events through collectEvents.
     */
    override fun onEvent(event: AgentEvent, flags: Int) {
        throw UnsupportedOperationException()
    }

    /**
     * Synchronized, so two collections never share this reader at once; the returned sinks hold
     * only items whose handler answered CREATE.
     */
    @Synchronized
    fun collectEvents(
        entries: List<EventEntry>,
        results: CallTreeNode2,
        options: ProgressListener,
        consumerFactory: RecordingConsumerFactory,
    ): MutableList<ClassSink> {
        // Keyed by thread id, so each thread builds its own tree; the synchronized map lets parser
        // threads add their roots while others read the map.
        val threadMap: MutableMap<Long, CallTreeNode2> =
            Collections.synchronizedMap<Long, CallTreeNode2>(HashMap<Long, CallTreeNode2>())
        try {
            val all: MutableList<ClassSink> = ArrayList()
            val root = CallTreeNode2(0L, 0.toShort())
            threadMap.put(Thread.currentThread().getId(), root)
            // Entries that do not hold all of their items have to be read again from the recording
            val partialEntries =
                entries.filter { it.items.size != it.total }
            // Type identifiers that the chunk filter lets through; when it is empty, no chunk is
            // read.
            val needsFullProcessing = partialEntries
                .map { it.type.identifier }
                .toSet()
            // Per-chunk progress is only reported for at least 7 chunks
            if (needsFullProcessing.isEmpty() || recordingFile == null || (chunks?.size ?: 0) < 7) {
                // Gives one progress value of -1 with no percentages when per-chunk progress will
                // not follow.
                options.progressAvailable(ProgressInfo(ProgressState.COLLECTING_DATA, -1, false))
            }
            for (entry in entries.filter { it.items.size == it.total }) {
                val matchingItems = ArrayList<IItem>()
                val handler = consumerFactory.consume(entry.type.identifier, MethodDescCache(root, entry.fields))
                // One buffer is reused for every item of the entry, so each populate overwrites
                // what the handler saw for the previous item.
                val buffer = Array<Any>(entry.fields.size) { Unit }
                var stop = false
                for (item in entry.items) {
                    (item as RecordedEventValue).populate(buffer, buffer.size)
                    // ABORT stops this entry and every later one, CREATE keeps the item for the
                    // sink, and SKIP drops it.
                    when (handler.consume(buffer)) {
                        EventAction.ABORT -> {
                            stop = true
                            break
                        }

                        EventAction.CREATE -> matchingItems.add(item)
                        EventAction.SKIP -> {}
                    }
                }
                if (!matchingItems.isEmpty()) {
                    all.add(
                        ClassSink(
                            matchingItems.toTypedArray<IItem?>(),
                            entry.type,
                            frameNames(entry),
                            entry.fields
                        )
                    )
                }
                // Returning here also skips the re-read of partial entries; the finally block
                // still merges the trees built so far.
                if (stop) return all
            }
            if (!needsFullProcessing.isEmpty() && recordingFile != null && chunks != null) {
                // A total of 0 turns reportProgress into a no-op. For example, 10 chunks give 10%
                // per completed step, and 5 chunks give no per-chunk progress.
                val total = if (chunks.size >= 7) chunks.size else 0
                // The thread count sets both how many chunks make up one batch and the parallelism
                // passed to the parser.
                val batchSize = ChunkParallelism.defaultThreads()
                val remaining = Ref.IntRef()
                val lock = Any()
                // Batches run one after another, so an abort seen in one batch prevents the next
                // batch from starting.
                for (batch in chunks.chunked(batchSize)) {
                    val collector = EventCollector()
                    // Shared by every sink of this batch; the first ABORT makes all other sinks
                    // stop as well.
                    val stop = AtomicReference<Boolean?>(false)
                    try {
                        // Adds a type filter, the handler sink and the collector to the registered
                        // parser extensions, so only the listed types reach the handlers.
                        ChunkParallelism.process(
                            { this.reportProgress(total, lock, options, remaining) },
                            ParserExtensionRegistry.getParserExtensions() + listOf<IParserExtension>(
                                FilterExtension { name: String? -> this.containsName(needsFullProcessing, name) },
                                SinkExtension(threadMap, this, consumerFactory, stop),
                                collector.extension()
                            ),
                            FlightRecordingLoader.createChunkSupplier(recordingFile, batch),
                            true,
                            true,
                            batchSize
                        )
                    } catch (e: CouldNotLoadRecordingException) {
                        // An abort or an interrupt during parsing arrives as the cause of this
                        // exception and ends only the batch; other load failures propagate.
                        if (e.getCause() !is AbortReadException && e.getCause() !is InterruptedException) {
                            throw e
                        }
                    }
                    // Events collected before an abort are kept.
                    all.addAll(collector.collected)
                    if (stop.get() == true) return all
                }
            }

            return all
        } finally {
            // Runs even when loading fails, so partial trees are always merged into results.
            finish(threadMap.values, results)
        }
    }

    /**
     * Copies each thread tree into results and clears it, then turns self values into totals.
     */
    private fun finish(nodes: MutableCollection<CallTreeNode2>, results: CallTreeNode2) {
        nodes.forEach(java.util.function.Consumer { consumer: CallTreeNode2? -> TreeNodeConsumer(results).visitNode(consumer!!) })
        results.accept(ParentValueVisitor())
    }

    override fun expectsResponse(): Boolean {
        return true
    }

    override fun isRequest(): Boolean {
        return true
    }

    /**
     * Walks up from the entry's parent and stops before the topmost node, then reverses the list.
     * For example, root > a > b > entry gives [a, b].
     */
    fun frameNames(entry: EventEntry): Array<String?> {
        val list = ArrayList<String?>()
        var node = entry.getParent()
        while (node?.getParent() != null) {
            list.add(node.name)
            node = node.getParent()
        }
        list.reverse()
        return list.toTypedArray<String?>()
    }

    /**
     * Returns null for a null trace, and a list, possibly empty, otherwise.
     */
    fun toDescriptors(trace: IMCStackTrace?): MutableList<ObjectLocation?>? {
        var result: MutableList<ObjectLocation?>? = null
        if (trace != null) {
            result = buildDescriptors(trace)
        }
        return result
    }

    /**
     * Frames are kept in trace order; frames that cannot be resolved are dropped, and a truncated
     * trace gets the truncation marker appended last.
     */
    private fun buildDescriptors(trace: IMCStackTrace): MutableList<ObjectLocation?> {
        val locations = ArrayList<ObjectLocation?>()
        val frames = trace.frames
        if (frames != null) {
            for (frame in frames) {
                if (frame != null) {
                    val desc = methodResolver.resolveFrame(frame, symbolTable)
                    if (desc != null) {
                        locations.add(ObjectLocation(desc.methodId, 0.toShort()))
                    }
                }
            }
        }
        if (trace.getTruncationState() == IMCStackTrace.TruncationState.TRUNCATED) {
            locations.add(ObjectLocation(methodResolver.truncatedMethod.methodId, 0.toShort()))
        }
        return locations
    }

    fun interface MethodDescProvider {
        fun getMethodDesc(frame: IMCFrame?): MethodDescriptor2?
    }

    enum class EventAction {
        SKIP, CREATE, ABORT
    }

    fun interface EventHandler {
        fun consume(values: Array<out Any?>): EventAction
    }

    interface RecordingConsumerFactory {
        fun consume(identifier: String, cache: MethodDescCache): EventHandler
    }

    /**
     * Per-type helper that caches frame resolution and trace-to-node lookup for one root.
     */
    inner class MethodDescCache(
        private val rootNode: CallTreeNode2,
        val fields: List<ValueField>
    ) : MethodDescProvider {
        var identityBuffer: SampleCounter = SampleCounterImpl(0)
        private val traceNodes: MutableMap<IMCStackTrace?, CallTreeNode2?> =
            IdentityHashMap<IMCStackTrace?, CallTreeNode2?>()
        /**
         * Identity keyed, so only the same frame object is a cache hit.
         */
        private val frameDescs: MutableMap<IMCFrame?, MethodDescriptor2?> = IdentityHashMap<IMCFrame?, MethodDescriptor2?>()

        override fun getMethodDesc(frame: IMCFrame?): MethodDescriptor2? {
            if (frame == null) {
                return null
            } else {
                var desc = frameDescs.get(frame)
                if (desc == null) {
                    desc = methodResolver.resolveFrame(frame, symbolTable)
                    if (desc == null) {
                        // Failed lookups are cached as the placeholder, so each frame is resolved
                        // only once.
                        desc = unknownMethod
                    }
                    frameDescs.put(frame, desc)
                }
                return if (desc == unknownMethod) null else desc
            }
        }

        /**
         * Adds one hit to the leaf node for the trace. Sample time Long.MIN_VALUE counts as value
         * 0 but still adds a hit.
         */
        fun recordSample(trace: IMCStackTrace?, sampleTime: Long) {
            if (trace != null) {
                // Lookup is by trace identity; an equal but distinct trace rebuilds the path, and
                // findOrAdd then reaches the same nodes.
                var node = traceNodes.get(trace)
                if (node == null) {
                    var current: CallTreeNode2 = rootNode
                    // Reversed because JFR lists the top frame first, so the path is built from
                    // the outermost caller down to the leaf; a truncation marker therefore sits
                    // directly under the root.
                    for (location in buildDescriptors(trace).reversed()) {
                        current = current.findOrAdd(location!!, CallTreeNode2.FACTORY)
                    }
                    traceNodes.put(trace, current)
                    node = current
                }
                node.addValues(if (sampleTime == Long.MIN_VALUE) 0L else sampleTime, 1)
            }
        }
    }

    /**
     * Replays a tree into another one: target's own values go onto the starting node, and each
     * descendant is matched by findOrAdd under the current node.
     */
    private class TreeNodeVisitor(private var current: CallTreeNode2, private val target: CallTreeNode2) :
        TreeVisitor<CallTreeNode2>() {
        override fun preVisit(node: CallTreeNode2): Boolean {
            if (node !== target) {
                current = current.findOrAdd(node, CallTreeNode2.FACTORY)
            }
            current.addValues(node.getValue(), node.getHitCount())
            return true
        }

        /**
         * Moves back up after the children of a non-target node, so the position matches the depth
         * of the source tree.
         */
        override fun postVisit(node: CallTreeNode2) {
            if (node !== target) {
                val parent = current.getParent()
                if (parent != null) {
                    current = parent
                }
            }
        }
    }

    private class TreeNodeConsumer(private val root: CallTreeNode2) : Consumer<CallTreeNode2> {
        override fun accept(node: CallTreeNode2) {
            visitNode(node)
        }

        /**
         * Clears the source tree after copying, so the same values cannot be merged twice.
         */
        fun visitNode(node: CallTreeNode2) {
            node.accept(TreeNodeVisitor(root, node))
            node.resetChildren()
            node.reset()
        }
    }

    /**
     * Post-order, so children already hold their totals when they are added to the parent. For
     * example, a leaf of 5 under a node of 2 makes that node 7, and its parent gains 7.
     */
    private class ParentValueVisitor : TreeVisitor<CallTreeNode2>() {
        override fun postVisit(node: CallTreeNode2) {
            addToParent(node)
        }

        fun addToParent(node: CallTreeNode2) {
            val parent = node.getParent()
            if (parent != null) {
                parent.addValues(node.getValue(), node.getHitCount())
            }
        }
    }

    /**
     * Thrown from sinks to stop parsing; it is recognized when it arrives as the cause of a
     * CouldNotLoadRecordingException.
     */
    private class AbortReadException : Exception()

    /**
     * Wraps each parser sink so that the handler decides, for every event, whether it reaches the
     * delegate sink.
     */
    class EventSinkFactoryWrapper(
        private val factory: IEventSinkFactory,
        private val threadNodes: MutableMap<Long, CallTreeNode2>,
        private val reader: JfrEventReader,
        private val consumerFactory: RecordingConsumerFactory,
        private val abortFlag: AtomicReference<Boolean?>
    ) : IEventSinkFactory {

        override fun create(
            identifier: String,
            label: String?,
            category: Array<String>?,
            description: String?,
            dataStructure: MutableList<ValueField>
        ): IEventSink {
            val delegate = factory.create(identifier, label, category, description, dataStructure)
            // The tree root is chosen by the thread that creates the sink and is added to the
            // shared map if it is missing.
            val threadId = Thread.currentThread().getId()
            val root = threadNodes.computeIfAbsent(threadId) {
                CallTreeNode2(0L, 0.toShort())
            }
            val cache = com.zendeno.core.field.accessor.MethodDescCache(root, dataStructure)
            val handler = consumerFactory.consume(identifier, cache)
            return IEventSink { values ->
                consumeEvent(
                    abortFlag,
                    handler,
                    delegate,
                    values
                )
            }
        }

        override fun flush() {
            factory.flush()
        }

        private fun consumeEvent(
            abortFlag: AtomicReference<Boolean?>,
            handler: EventHandler,
            sink: IEventSink,
            values: Array<Any?>?,
        ) {
            // Checked first, so after one sink has aborted, every other sink stops at its next
            // event.
            if (abortFlag.get() == true) {
                throw AbortReadException()
            }
            // Values must not be null; a null array throws here.
            val action = handler.consume(values!!)
            if (action == EventAction.ABORT) {
                abortFlag.set(true)
                throw AbortReadException()
            } else if (action == EventAction.CREATE) {
                sink.addEvent(values)
            }
        }
    }

    companion object {
        @JvmStatic
        val initialItemCount: Int
            get() {
                // Read again on every access; a value that is not numeric makes parseInt throw.
                return Integer.parseInt(System.getProperty("zendeno.jfrInitialItems", "10000"))
            }

        @JvmStatic
        fun hasLargeEventSet(entries: List<EventEntry>): Boolean {
            val limit = initialItemCount
            for (entry in entries) {
                if (entry.items.size >= limit) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Type filter for chunk parsing: only identifiers in names are parsed.
     */
    private fun containsName(names: Set<String?>, name: String?): Boolean {
        return names.contains(name)
    }

    private fun reportProgress(
        total: Int,
        lock: Any,
        options: ProgressListener,
        remaining: Ref.IntRef,
    ) {
        // The synchronized block keeps concurrent chunk callbacks from losing increments; the
        // value passed is completed chunks times 100 divided by total.
        if (total > 0) {
            synchronized(lock) {
                remaining.element++
                options.progressAvailable(
                    ProgressInfo(
                        ProgressState.COLLECTING_DATA,
                        100 * remaining.element / total,
                        false
                    )
                )
            }
        }
    }

    init {
        this.stackRoot = stackRoot
    }
}
