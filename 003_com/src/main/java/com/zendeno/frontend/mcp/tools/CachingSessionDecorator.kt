package com.zendeno.frontend.mcp.tools

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.frontend.mcp.calltree.DescriptorCache

// Wraps a context and remaps the node ids of the call trees it returns
class CachingSessionDecorator(
    private val delegate: ProfilerContext,
    private val policy: DescriptorCache
) : ProfilerContext by delegate {

    override val data: MethodMappingProvider
        get() = policy.view


    override fun getStats(key: McpDataType): CallTreeNode2 {
        val node = delegate.getStats(key)!!
        // The node ids are remapped in place against the delegate's raw data before the tree is
        // returned. The cast throws unless that data is MethodMappingProvider.
        policy.remapNodeIds(node, delegate.data as MethodMappingProvider)
        return node
    }
}
