/*
 * Picks the execution-site node a result stands for: the container node when expanded, otherwise
 * its own node. When not collapsed and children are dropped, a merged copy from
 * ExecutionSiteCollapser.cloneMerged is returned instead. That copy is built with root's signature
 * and dropSelf, and the flag is true for the container and false for the own node.
 */
package com.zendeno.core.execution

import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.execution.ExecutionSiteProcessor.ExecutionSiteResult

/**
 * Execution-site result that resolves either to its own node or to its container node,
 * optionally as a merged copy built by [ExecutionSiteCollapser].
 */
internal class NodeView(
    node: ExecutionSiteNode,
    private val containerNode: ExecutionSiteNode,
    sampleIndex: Int,
    frontendThread: Boolean,
    excluded: Boolean,
    private val root: MethodDescriptor2,
    private val dropSelf: Boolean,
    private val dropChildren: Boolean,
) : ExecutionSiteResult(node, sampleIndex, frontendThread, excluded) {

    /**
     * Narrows the inherited node to ExecutionSiteNode with a cast.
     */
    override val attachedNode: ExecutionSiteNode
        get() = super.attachedNode as ExecutionSiteNode

    override fun resolve(expand: Boolean, collapsed: Boolean): ExecutionSiteNode =
        if (expand) {
            if (!collapsed && dropChildren) {
                ExecutionSiteCollapser.cloneMerged(containerNode, true, root.signature, dropSelf)
            } else {
                containerNode
            }
        } else if (!collapsed && dropChildren) {
            ExecutionSiteCollapser.cloneMerged(attachedNode, false, root.signature, dropSelf)
        } else {
            attachedNode
        }
}
