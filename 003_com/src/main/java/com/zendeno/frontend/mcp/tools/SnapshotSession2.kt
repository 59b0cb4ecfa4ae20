/*
 * Adapts a loaded snapshot to ProfilerContext. Status flags, id mapping, memoized values and
 * filters come from the SnapshotSession, while call trees are built by sending update commands to
 * the Snapshot analyzer. getStats sends a CPU invocation-tree request for the default subsystem
 * and a payload call-tree request for any other subsystem. Both trees then pass through toTreeDto,
 * which filters names using the session's filter rules. Only the CPU tree is trimmed before that
 * step.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.heap.ProbeMetaData
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.base.CommandType
import com.zendeno.core.snapshot.SubtreeData
import com.zendeno.core.comm.responses.PayloadCallTreeResponse
import com.zendeno.core.data.snapshot.JfrRecording
import com.zendeno.core.calltree.request.MethodCallRecordingType
import com.zendeno.core.comm.parameters.CpuRequestParameters
import com.zendeno.core.comm.parameters.PayloadCallTreeUpdateParameters
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.snapshot2.Snapshot
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2

class SnapshotSession2(
    val snapshot: SnapshotSession,
    val settings: Snapshot
) : ProfilerContext {

    override val isActive: Boolean get() = snapshot.isInstrumentation()
    override val isRecording: Boolean get() = snapshot.zendenoSnapshot
    override val isReady: Boolean get() = settings.source() is JfrRecording
    override val data: MethodMappingProvider
        get() = settings.data()

    /**
     * Memoization for each key is left to the session's memoize.
     */
    override fun <C : Any> fetchOrCompute(key: McpDataType, compute: () -> C): C = snapshot.memoize(key, compute)
    override val config: FilterProvider get() = snapshot.createFilter()

    override fun getHandle(subsystem: Subsystem): ProbeMetaData {
        // Never returns null: a subsystem with no hotspot handle gets a new empty ProbeMetaData.
        return snapshot.hotspots[subsystem] ?: ProbeMetaData()
    }

    override fun getMetricValue(key: McpDataType, index: Int): Long {
        return snapshot.getOrAssignId(key, index)
    }

    override fun getRecord(id: Long): SessionStableIdContent {
        return snapshot.getKeyById(id)
    }

    /**
     * Performs a check only: if the subsystem is missing from the snapshot it throws, listing the
     * types that are available; otherwise it does nothing.
     */
    override fun activate(subsystem: Subsystem) {
        if (subsystem !in snapshot.availableTypes) {
            throw MissingArgumentException("The snapshot does not contain ${subsystem.name} data. (${snapshot.availableTypes})")
        }
    }

    override fun getStats(key: McpDataType): CallTreeNode2 {
        return if (key.isDefaultSubsystem) buildCallTreeUpdate(key) else buildPayloadTree(key)
    }

    private fun buildCallTreeUpdate(key: McpDataType): CallTreeNode2 {
        val request = CpuRequestParameters<Any>()
        request.aggregationLevel = AggregationLevel.METHOD
        // With wall time enabled all threads are counted, and otherwise only running threads.
        request.threadStatus = if (key.isWallTimeEnabled) CallTreeScope.ALL else CallTreeScope.RUNNING
        // The cast throws if the analyzer's reply to this command is not SubtreeData.
        val reply = settings.execute(CommandType.INVOCATION_TREE_UPDATE, request) as SubtreeData
        val root = reply.rootNode
        // The whole tree is trimmed before filtering.
        prepareTree(root)
        return toTreeDto(root, key)
    }

    private fun buildPayloadTree(key: McpDataType): CallTreeNode2 {
        val valueScope = CallTreeScope.ALL
        // The probe depends on the snapshot's dump format. A null probe sends an empty probe name.
        val probe = key.subsystem.agentFor(settings.source().dumpFormat)
        val request = PayloadCallTreeUpdateParameters()
        request.aggregationLevel = AggregationLevel.METHOD
        // Payload trees always count threads in every state, whatever the key's wall-time setting.
        request.threadStatus = valueScope
        request.probeName = probe?.name ?: ""
        val reply = settings.execute(CommandType.PAYLOAD_CALLTREE_UPDATE, request) as PayloadCallTreeResponse
        val root = reply.rootNode
        return toTreeDto(root, key)
    }

    /**
     * The instrumentation flag passed to the filter is true only when the recording type is
     * INSTRUMENTATION.
     */
    private fun toTreeDto(node: CallTreeNode2, key: McpDataType): CallTreeNode2 {
        return CallTreeBuilder2.applyNameFilter(
            node,
            key, settings.data(),
            settings.metadata == MethodCallRecordingType.INSTRUMENTATION,
            // The session's filters (com.zendeno.filter.FilterConfig) as the config.filter rules the tree filter takes: same type and name.
            snapshot.sessionInfo?.filters?.filters.orEmpty().map {
                // valueOf throws IllegalArgumentException if a session filter type has no constant
                // of the same name in the config FilterType.
                com.zendeno.config.filter.FilterRule(com.zendeno.config.filter.FilterType.valueOf(it.type.name), it.name)
            }
        )
    }

    /**
     * Recurses depth-first, once per node, so stack depth grows with tree depth. Each child is
     * cast to CallTreeNode2, and the cast throws on any other node type.
     */
    private fun prepareTree(node: CallTreeNode2) {
        node.trimToSize()
        for (child in node.children()) {
            prepareTree(child as CallTreeNode2)
        }
    }
}
