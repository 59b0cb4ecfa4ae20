package com.zendeno.frontend.mcp.tools

import com.zendeno.agent.probe.ProbeHandle
import com.zendeno.core.config.SessionConfig
import com.zendeno.core.data.MessageType
import com.zendeno.core.data.reply.InvocationTreeReply
import com.zendeno.core.data.reply.PayloadTreeReply
import com.zendeno.core.data.reply.ProbeResult
import com.zendeno.core.data.snapshot.JfrRecording
import com.zendeno.core.data.request.InstrumentationMode
import com.zendeno.core.data.request.InvocationTreeRequest
import com.zendeno.core.data.request.PayloadRequest
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.model.HeapDumpAnalyzer
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.ProbeNodeBase
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2

/**
 * Adapts a loaded snapshot and its analyzer to ProfilerContext, so tools read snapshot data
 * through the same interface as a live session.
 */
class SnapshotSession2(
    val snapshot: SnapshotSession,
    val settings: HeapDumpAnalyzer
) : ProfilerContext {

    override val isActive: Boolean get() = snapshot.isInstrumentation()
    override val isRecording: Boolean get() = snapshot.zendenoSnapshot
    override val isReady: Boolean get() = settings.source() is JfrRecording
    override val data: ProbeResult
        get() = settings.data()

    override fun <C : Any> fetchOrCompute(key: McpDataType, compute: () -> C): C = snapshot.memoize(key, compute)
    override val config: SessionConfig get() = snapshot.createFilter()

    override fun getHandle(subsystem: Subsystem): ProbeHandle? {
        // Never returns null: a subsystem with no hotspot handle gets a new empty ProbeHandle.
        return snapshot.hotspots[subsystem] ?: ProbeHandle()
    }

    override fun getMetricValue(key: McpDataType, index: Int): Long {
        return snapshot.getOrAssignId(key, index)
    }

    override fun getRecord(id: Long): SessionStableIdContent {
        return snapshot.getKeyById(id)
    }

    override fun activate(subsystem: Subsystem) {
        // Fails fast when the snapshot holds no data for the subsystem, and lists the types it
        // does hold in the message.
        if (subsystem !in snapshot.availableTypes) {
            throw MissingArgumentException("The snapshot does not contain ${subsystem.name} data. (${snapshot.availableTypes})")
        }
    }

    override fun getStats(key: McpDataType): CallTreeNode2 {
        // The default subsystem reads the invocation tree, and every other subsystem reads its
        // probe payload tree.
        return if (key.isDefaultSubsystem) buildCallTreeUpdate(key) else buildPayloadTree(key)
    }

    private fun buildCallTreeUpdate(key: McpDataType): CallTreeNode2 {
        val request = InvocationTreeRequest(
            AggregationLevel.METHOD,
            null,
            null,
            null,
            null,
            if (key.isWallTimeEnabled) CallTreeScope.ALL else CallTreeScope.RUNNING,
            true
        )
        val reply = settings.request(MessageType.INVOCATION_TREE_UPDATE, request) as InvocationTreeReply
        val root = reply.rootNode()
        // Every node is prepared recursively before filtering, so applyNameFilter sees prepared
        // nodes throughout. Payload trees skip this step.
        prepareTree(root as CallTreeNode2)
        return toTreeDto(root, key)
    }

    private fun buildPayloadTree(key: McpDataType): CallTreeNode2 {
        val valueScope = CallTreeScope.ALL
        // The probe depends on the dump format, and may be null, in which case the request carries
        // a null probe id.
        val probe = key.subsystem.agentFor(settings.source().dumpFormat)
        val request = PayloadRequest(
            AggregationLevel.METHOD,
            null,
            valueScope,
            probe?.id,
            null,
            true
        )
        val reply = settings.request(MessageType.PAYLOAD_CALLTREE_UPDATE, request) as PayloadTreeReply
        val root = reply.rootNode()
        return toTreeDto(root, key)
    }

    private fun toTreeDto(node: ProbeNodeBase, key: McpDataType): CallTreeNode2 {
        return CallTreeBuilder2.applyNameFilter(
            node as CallTreeNode2,
            key, settings.data(),
            settings.mode() == InstrumentationMode.INSTRUMENTATION,
            snapshot.sessionInfo?.filterList()?.rules.orEmpty()
        )
    }

    private fun prepareTree(node: CallTreeNode2) {
        node.prepare()
        for (child in node.children()) {
            prepareTree(child as CallTreeNode2)
        }
    }
}
