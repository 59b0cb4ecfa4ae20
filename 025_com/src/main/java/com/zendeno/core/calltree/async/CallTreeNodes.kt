package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.heap.ProbeMetaData
import com.zendeno.core.heap2.ClassFilterType
import com.zendeno.core.heap2.ViewFilter
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.PayloadEntry
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.util.NodeVisitor
import com.zendeno.core.util.TreeVisitor

/*
 * The names the call tree transforms of this package use for the members of the call tree model
 * (CallTreeNode2 and its method, class and filter descriptions).
 */

/** Hot spot nodes by method id. */
internal typealias ThreadDataMap<T> = HashMap<Long, T>

/** The method id of the node. */
internal val CallTreeNode2.id: Long
    get() = time

internal val CallTreeNode2.subtreeIterator: Iterator<CallTreeNode2>
    get() = childIterator()

internal val CallTreeNode2.payloads: List<PayloadEntry>?
    get() = entries

internal fun CallTreeNode2.accept(visitor: TreeVisitor) {
    @Suppress("UNCHECKED_CAST")
    accept(visitor as NodeVisitor<CallTreeNode2>)
}

internal fun CallTreeNode2.add(value: Long, count: Int) = addValues(value, count)

internal fun CallTreeNode2.add(child: CallTreeNode2) = appendChild(child)

/** A new node of the same kind, not attached to this one. */
internal fun CallTreeNode2.addOrGetChild(id: Long, lineNumber: Short): CallTreeNode2 = createNode(id, lineNumber)

internal fun CallTreeNode2.addOrGetChild(key: ObjectLocation, factory: CallTreeNode2.NodeFactory): CallTreeNode2 =
    findOrAppendChild(key, factory)

internal fun CallTreeNode2.getOrAddChild(key: ObjectLocation, factory: CallTreeNode2.NodeFactory): CallTreeNode2 =
    findOrAppendChild(key, factory)

/** An empty node of the same kind. */
internal fun CallTreeNode2.copyEmpty(id: Long, lineNumber: Short): CallTreeNode2 = createNode(id, lineNumber)

/** Takes over the payload entries of the other node; value and count are added by the caller. */
internal fun CallTreeNode2.mergeValues(other: CallTreeNode2) = addEntries(other.entries)

internal fun NodeMapper.map(source: CallTreeNode2, target: CallTreeNode2) = recordChild(source, target)

internal fun MethodDescriptor2.classInfo(): ClassInfo? = classRef

internal fun ClassInfo.kind(): NodeKind? = traceMode

/** The id of the node that stands for the class in an aggregated call tree. */
internal fun ClassInfo.id(): Long = methodId

internal fun ViewFilter.compactMode(name: String?): ClassFilterType = matchPath(name)

internal val CallTreeScope.id: Int
    get() = code

internal val SyntheticNodeType.line: Short
    get() = code

internal val ProbeMetaData.operationType: Int
    get() = payloadType
