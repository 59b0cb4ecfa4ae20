package com.zendeno.core.event

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * The JFR events of one event type below a node of the event tree: how many were recorded, and
 * the items that were kept.
 */
interface EventCollection {

    val parent: TreeNode

    var type: IType<IItem>

    val fields: List<ValueField>

    var count: Long

    val items: List<IItem>
}
