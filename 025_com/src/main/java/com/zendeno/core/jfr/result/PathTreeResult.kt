package com.zendeno.core.jfr.result

import com.zendeno.agent.io.AgentEvent
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to a quick-info request on the allocation tree: the whole stored tree and the node the
 * requested path leads to. The empty form, with no tree and no node, means the path was not found.
 */
class PathTreeResult @JvmOverloads constructor(
    val tree: CallTreeNode2? = null,
    val node: CallTreeNode2? = null,
    val isFound: Boolean = false,
    val isHotspots: Boolean = false
) : ProfilingData() {

    override fun readFrom(input: AgentEvent, version: Int) {
    }

    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
