/*
 * Table column that shows a method node's invocation count as a formatted number, or "n/a" when
 * isEnabled is false.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.formatNumber

class InvocationCountColumn : MetricColumnInfo<String>(ThreadStatus.INVOCATIONS_TITLE) {
    /**
     * When false, the column shows "n/a" instead of the invocation count
     */
    var isEnabled = true

    /**
     * The value argument is ignored; the count is recomputed from the node through computeMetric.
     */
    override fun renderCell(methodNode: MethodNode<MethodDescriptor>, value: Long): String {
        return if (isEnabled) formatNumber(computeMetric(methodNode)) else "n/a"
    }

    override fun computeMetric(methodNode: MethodNode<MethodDescriptor>): Long {
        return methodNode.count
    }
}
