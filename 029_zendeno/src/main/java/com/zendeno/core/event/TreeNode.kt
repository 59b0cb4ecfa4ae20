/*
 * A read-only view of a tree node's parent, name, children and collections.
 */
package com.zendeno.core.event

interface TreeNode {

    val parentNode: TreeNode?

    val nodeName: String

    val childList: List<TreeNode>

    val collectionList: List<EventCollection>
}
