/*
 * Chooses which edges of a method node to follow and which end of each edge to show: each constant
 * keeps the edges touching the node at one endpoint, pairs each with the node at the other
 * endpoint, and getOpposite swaps the two directions.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

enum class EdgeDirection {
    INCOMING {
        public override fun getOpposite(): EdgeDirection = OUTGOING

        public override fun collectAnchors(methodNode: MethodNode<MethodDescriptor>): List<MethodEdgeAnchor> {
            // An edge whose both ends are this node passes the filters of both directions.
            return methodNode.edges.filter { it.endNode == methodNode }.map { MethodEdgeAnchor(it.startNode, it) }
        }
    },

    OUTGOING {
        public override fun getOpposite(): EdgeDirection = INCOMING

        public override fun collectAnchors(methodNode: MethodNode<MethodDescriptor>): List<MethodEdgeAnchor> {
            return methodNode.edges.filter { it.startNode == methodNode }.map { MethodEdgeAnchor(it.endNode, it) }
        }
    };

    abstract fun collectAnchors(methodNode: MethodNode<MethodDescriptor>): List<MethodEdgeAnchor>
    abstract fun getOpposite(): EdgeDirection
}
