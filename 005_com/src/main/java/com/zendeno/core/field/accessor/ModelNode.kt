/*
 * A named tree node with an optional parent, child nodes and the event entries grouped under it.
 */
package com.zendeno.core.field.accessor

interface ModelNode {
    val parent: ModelNode?
    val name: String
    val children: MutableList<out ModelNode>
    val entries: MutableList<out EventEntry>
}
