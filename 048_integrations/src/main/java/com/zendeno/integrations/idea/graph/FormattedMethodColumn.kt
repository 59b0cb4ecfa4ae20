/*
 * Base for metric columns shown as text. renderCell delegates to columnValue, which by default
 * runs computeMetric through formatDuration and ignores timeMillis. Subclasses can override
 * columnValue.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.formatDuration

abstract class FormattedMethodColumn(name: String) : MetricColumnInfo<String>(name) {
    override fun renderCell(node: MethodNode<MethodDescriptor>, timeMillis: Long): String = node.columnValue(timeMillis)

    protected open fun MethodNode<MethodDescriptor>.columnValue(timeMillis: Long): String {
        return formatDuration(computeMetric(this))
    }
}
