package com.zendeno.core.calltree.async

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.core.comm.message.ThreadState
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.tree.ProbeContext

/**
 * Builds the payload hotspots of a probe's call tree: below the returned root, one
 * [AsyncTreeNode] per payload name, in the order first met, holding the time of the given state
 * and the count of all payloads of that name; below each, the back traces, innermost frame first,
 * of the nodes the payloads were recorded at. Back-trace frames of excluded classes are skipped
 * when dropExcluded is set.
 */
class AsyncTreeBuilder(
    private val profile: ProfileSource,
    private val context: ProbeContext,
    private val dropExcluded: Boolean,
) {

    fun build(tree: PayloadTreeNode, state: ThreadState, metaData: FrontendProbeMetaData): CallTreeNode2 {
        val root = CallTreeNode2(0L, 0.toShort())
        val byName = LinkedHashMap<String, AsyncTreeNode>()
        addPayloads(tree, state, root, byName)
        return root
    }

    private fun addPayloads(
        node: CallTreeNode2,
        state: ThreadState,
        root: CallTreeNode2,
        byName: MutableMap<String, AsyncTreeNode>,
    ) {
        val payloads = node.payloadList
        if (payloads != null) {
            for (payload in payloads) {
                val name = payload.description ?: continue
                val top = byName.getOrPut(name) { AsyncTreeNode(name).also { root.addChild(it) } }
                val time = payload.getTime(state.id)
                val count = payload.primaryCount
                top.addValueAndCount(time, count)
                addBackTrace(top, node, time, count)
            }
        }
        val children = node.childIterator()
        while (children.hasNext()) {
            addPayloads(children.next(), state, root, byName)
        }
    }

    private fun addBackTrace(top: CallTreeNode2, from: CallTreeNode2, time: Long, count: Int) {
        var target = top
        var frame: CallTreeNode2? = from
        // The tree root carries no frame, so the walk stops below it.
        while (frame != null && frame.parent != null) {
            val excluded = dropExcluded && profile.getMethodDesc(frame.methodId)?.let { context.isExcluded(it.className) } == true
            if (!excluded) {
                target = target.getOrAddChild(frame.keyAndLine, CallTreeNode2.FACTORY)
                target.addValueAndCount(time, count)
            }
            frame = frame.parent
        }
    }
}
