package com.zendeno.integrations.idea.graph

import com.intellij.util.ui.ColumnInfo
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import javax.swing.JTable

/** Base class for method table columns. */
abstract class MethodColumnInfo<T>(name: String) : ColumnInfo<MethodNode<MethodDescriptor>, T>(name) {

  // node whose value was computed last
  protected var node: MethodNode<MethodDescriptor>? = null
  // model containing max values for metric columns
  protected var model: MethodTableModel? = null

  override fun valueOf(item: MethodNode<MethodDescriptor>?): T? {
    return valueFor(item)
  }

  /** Compute the value for this node. */
  protected abstract fun computeValue(node: MethodNode<MethodDescriptor>): T

  fun valueFor(node: MethodNode<MethodDescriptor>?): T? {
    // The node is remembered so the metric renderer can paint the bar for the row last computed.
    this.node = node
    return node?.let { computeValue(it) }
  }

  final override fun getWidth(table: JTable?): Int {
    // store reference to model to determine max column values later
    model = table?.model as MethodTableModel
    return getDefaultWidth()
  }

  /** Default column width in pixels, or -1 for automatic size. */
  protected open fun getDefaultWidth() = -1
}
