/*
 * Builds a named tree of groups and event collections. Lookups reuse existing nodes, and toString
 * prints the tree as indented text with each collection's count.
 */
package com.zendeno.core.event

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

data class TreeGroup(
    override val parentNode: TreeNode?,
    override val nodeName: String
) : TreeNode {

    override val childList = mutableListOf<TreeGroup>()
    override val collectionList = mutableListOf<EventCollectionImpl>()

    fun isEmpty(): Boolean {
        return childList.isEmpty() && collectionList.isEmpty()
    }

    /**
     * Searches the children by name. A new group gets this group as its parent and is appended, so
     * children keep their insertion order.
     */
    fun getOrAddGroup(name: String): TreeGroup {
        for (child in childList) {
            if (child.nodeName == name) return child
        }
        val group = TreeGroup(this, name)
        childList.add(group)
        return group
    }

    /**
     * Matches on the type identifier rather than the type object. A later type with the same
     * identifier gets back the existing collection, with its first fields.
     */
    fun getOrAddCollection(
        t: IType<IItem>,
        fields: List<ValueField>
    ): EventCollectionImpl {
        for (col in collectionList) {
            if (col.type.identifier == t.identifier) return col
        }
        val col = EventCollectionImpl(this, t, fields)
        collectionList.add(col)
        return col
    }

    /**
     * Child groups are printed before this group's collections, and each level is indented four
     * spaces more than its parent.
     */
    private fun appendTo(indent: Int, sb: StringBuilder) {
        val indentStr = " ".repeat(indent)
        for (child in childList) {
            sb.append(indentStr).append(child.nodeName).append(":\n")
            child.appendTo(indent + 4, sb)
        }
        for (col in collectionList) {
            sb.append(indentStr).append(col.type.name).append(" (").append(col.type.description).append("): ").append(col.count).append("\n")
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        appendTo(0, sb)
        return sb.toString()
    }
}
