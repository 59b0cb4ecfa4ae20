/*
 * Immutable pairing of a method node with one of its edges, plus needsSignature, which defaults to
 * false.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode

data class MethodEdgeAnchor(
    val methodNode: MethodNode<MethodDescriptor>,
    val methodEdge: MethodEdge<MethodDescriptor>,
    val needsSignature: Boolean = false
)
