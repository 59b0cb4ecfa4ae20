/*
 * Wraps a method graph together with the context it was built from: the node map, the selection,
 * the remove settings, the view parameters and the call tree.
 */
package com.zendeno.frontend.graph

import com.zendeno.core.config.params.ViewParameters
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameRef
import com.zendeno.frontend.views.shared.calltree2.config.RemoveConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

/**
 * buildGraph keys nodeMap by frame id and passes the collapsed tree as callTree.
 */
class FilteredMethodGraph(nodes : List<MethodNode<FrameRef>>, edges : List<MethodEdge<FrameRef>>,
                          val nodeMap: TLongObjectMap<MethodNode<FrameRef>>, val selectedIds: Set<Long>?,
                          val removeConfig : RemoveConfig, val parameters : ViewParameters<*>, val callTree : CallTreeNode2)
	: MethodGraph<FrameRef>(nodes, edges) {

	/**
	 * Builds a plain MethodGraph from the same nodes and edges, without the extra context.
	 */
	fun toMethodGraph() : MethodGraph<FrameRef> {
		return MethodGraph<FrameRef>(nodes, edges)
	}

}
