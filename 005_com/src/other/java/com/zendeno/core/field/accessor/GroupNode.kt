/*
 * Tree node that groups event buckets by path. findOrCreateChild reuses a child that matches by
 * name, and findOrCreateRecord reuses a bucket that matches by type identifier; otherwise each
 * appends a new one. toString renders the subtree as indented text.
 */
package com.zendeno.core.field.accessor

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * As a data class, equals and hashCode use only parent and name, not children or entries, and
 * comparing parents recurses up the chain.
 */
data class GroupNode(override val parent: ModelNode?, override val name: String) : ModelNode {
    override val children = mutableListOf<GroupNode>()
    override val entries = mutableListOf<EventBucket>()
    fun isEmpty(): Boolean = children.isEmpty() && entries.isEmpty()
    fun findOrCreateChild(s: String): GroupNode = children.firstOrNull { it.name == s } ?: GroupNode(this, s).also { children.add(it) }
    fun findOrCreateRecord(type: IType<IItem>, list: MutableList<ValueField>): EventBucket = entries.firstOrNull { it.type.identifier == type.identifier } ?: EventBucket(this, type, list).also { entries.add(it) }
    override fun toString(): String = buildString { appendTo(0, this) }
    private fun appendTo(indent: Int, builder: StringBuilder) {
        val pad = " ".repeat(indent)
        // Children print before buckets, and each level adds four spaces. For example, a child GC
        // holding one bucket prints "GC:" followed by "    name (description): total".
        for (child in children) {
            builder.append(pad).append(child.name).append(":\n")
            child.appendTo(indent + 4, builder)
        }
        for (record in entries) {
            builder.append(pad).append(record.type.name)
                .append(" (").append(record.type.description).append("): ")
                .append(record.total).append("\n")
        }
    }
}
