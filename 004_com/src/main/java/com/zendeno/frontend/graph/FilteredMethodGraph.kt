package com.zendeno.frontend.graph

import com.zendeno.core.config.params.ViewParameters
import com.zendeno.core.events.CallTree
import com.zendeno.core.events.MethodDesc
import com.zendeno.frontend.views.shared.calltree2.config.RemoveConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

/**
 * Carries the inputs used to build the graph alongside it; nodeMap indexes the same nodes by
 * method id, and callTree is the possibly collapsed tree the graph was built from.
 */
class FilteredMethodGraph(nodes : List<MethodNode<MethodDesc>>, edges : List<MethodEdge<MethodDesc>>,
                          val nodeMap: TLongObjectMap<MethodNode<MethodDesc>>, val selectedIds: Set<Long>?,
                          val removeConfig : RemoveConfig, val parameters : ViewParameters<*>, val callTree : CallTree)
	: MethodGraph<MethodDesc>(nodes, edges) {

	/**
	 * Drops the filter context and keeps only the node and edge lists.
	 */
	fun toMethodGraph() : MethodGraph<MethodDesc> {
		return MethodGraph<MethodDesc>(nodes, edges)
	}

}
