/*
 * Table model for method nodes, with one name column and three metric columns. setItems works out
 * which class.method names occur more than once, so that the name column can add the signature to
 * them. It also works out the largest value in each metric column. Both are computed before the
 * items are handed to the base model. getMaxColumnValue returns those per-column maxima.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.util.ui.ListTableModel
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.parseMethodDescriptor
import javax.swing.SortOrder

/**
 * The constructor arguments after the column array make column 1 (Total Time) the default sort, in
 * descending order.
 */
class MethodTableModel : ListTableModel<MethodNode<MethodDescriptor>>(arrayOf(object: SortableMethodColumn("Method") {
    override fun computeValue(node: MethodNode<MethodDescriptor>): String {
        val nameFormatter: MethodNode<MethodDescriptor>.() -> String = {
            val classAndMethodName = getClassAndMethodName(this)
            // names shared by several methods are shown with their signature
            if (model?.ambiguousNames?.contains(classAndMethodName) == true) {
                classAndMethodName + parseMethodDescriptor(this.methodDescriptor.signature)
            } else classAndMethodName
        }
        return node.nameFormatter()
    }
}, object : FormattedMethodColumn("Total Time") {
    override fun computeMetric(node: MethodNode<MethodDescriptor>) = node.value
}, object : FormattedMethodColumn("Self Time") {
    override fun computeMetric(node: MethodNode<MethodDescriptor>) = node.selfValue
}, InvocationCountColumn()    
), emptyList(), 1, SortOrder.DESCENDING) {

    var ambiguousNames = emptySet<String>()
    var maxColumnValues = mapOf<MetricColumnInfo<*>, Long>()

    init {
        setSortable(true)
    }

    // Both derived fields are assigned before super.setItems, so renderers triggered by the base
    // model already see values that match the new items.
    override fun setItems(items: MutableList<MethodNode<MethodDescriptor>>) {
        ambiguousNames = items.groupBy {
            getClassAndMethodName(it)
        }.filterValues {
            it.count() > 1
        }.keys
        // The maximum is taken only over metric columns; an empty item list gives 0 for each of
        // them.
        maxColumnValues = columnInfos.filterIsInstance<MetricColumnInfo<*>>().associateWith { col -> items.asSequence().map(ColumnValueMapper(col)).maxOrNull() ?: 0L }
        super.setItems(items)
    }

    // Any column without a stored maximum, such as the name column, reads as 0.
    fun getMaxColumnValue(column: MethodColumnInfo<*>) = maxColumnValues[column] ?: 0L
}
