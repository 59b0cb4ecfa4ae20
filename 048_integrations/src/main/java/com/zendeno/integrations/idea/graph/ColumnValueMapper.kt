/*
 * Adapts a metric column into a plain function from a method node to its Long metric, so it can be
 * passed to map over nodes.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

class ColumnValueMapper(private val column: MetricColumnInfo<*>) : (MethodNode<MethodDescriptor>) -> Long {
    override fun invoke(node: MethodNode<MethodDescriptor>) = getColumnValue(node)

    fun getColumnValue(node: MethodNode<MethodDescriptor>) = column.getMetric(node)
}
