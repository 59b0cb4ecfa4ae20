/*
 * Turns a per-node Long metric into a color-coded table column. The cell value comes from
 * renderCell, which is given the column maximum taken from the model that getWidth stored, or 0
 * when there is none. Sorting compares raw metrics. The renderer paints a bar whose length is the
 * metric's share of the maximum. It reads the node stored by the latest valueFor call.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.ui.SimpleColoredComponent
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.ThemeColors
import java.awt.Component
import java.awt.Graphics2D
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/** A color-coded metric column. */
abstract class MetricColumnInfo<T>(name: String) : MethodColumnInfo<T>(name) {

  /** Return the metric value of node. */
  abstract fun computeMetric(node: MethodNode<MethodDescriptor>): Long

  /**
   * Public entry point to the protected-by-contract computeMetric.
   */
  fun getMetric(methodNode: MethodNode<MethodDescriptor>): Long {
    return computeMetric(methodNode)
  }

  // fetch maximum value of this column
  final override fun computeValue(node: MethodNode<MethodDescriptor>) =
      renderCell(node, model?.maxColumnValues?.get(this) ?: 0)

  /** Render metric value, given the maximum value of the column. */
  protected abstract fun renderCell(node: MethodNode<MethodDescriptor>, max: Long): T

  /**
   * A fixed 200 pixels replaces the base class's automatic -1.
   */
  override fun getDefaultWidth(): Int {
    return 200
  }

  override fun getRenderer(item: MethodNode<MethodDescriptor>?): TableCellRenderer {
    return createRenderer(item)
  }

  override fun getComparator(): Comparator<MethodNode<MethodDescriptor>> {
    // Orders ascending by the raw metric, not by the rendered value of type T.
    return Comparator { node1, node2 ->
      val value1 = computeMetric(node1)
      val value2 = computeMetric(node2)
      value1.compareTo(value2)
    }
  }

  /** Create a renderer with color-coded background. */
  open fun createRenderer(node: MethodNode<MethodDescriptor>?): TableCellRenderer {

    class MetricCellRenderer : SimpleColoredComponent(), TableCellRenderer {
      var selected: Boolean = false
      val delegate = DefaultTableCellRenderer()

      override fun getTableCellRendererComponent(
          table: JTable?,
          value: Any?,
          isSelected: Boolean,
          hasFocus: Boolean,
          row: Int,
          column: Int
      ): Component {
        this.selected = isSelected
        // Lets the default renderer apply the table's selection and focus styling, then copies its
        // colors, border and text.
        delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
        foreground = delegate.foreground
        background = delegate.background
        border = delegate.border
        // The component is reused for every cell, so fragments from the previous cell are removed
        // first.
        clear()
        append(delegate.text)
        return this
      }

      override fun paintBackground(g: Graphics2D?, x: Int, width: Int, height: Int) {
        super.paintBackground(g, x, width, height)
        model?.let {
          val max = it.getMaxColumnValue(this@MetricColumnInfo)
          // With a maximum of 0 or below no bar is drawn, which avoids dividing by zero.
          if (max > 0) {
            this@MetricColumnInfo.node?.let { current ->
              if (g != null) {
                g.color = ThemeColors.getColor(selected)
                // For a metric of 50, a maximum of 200 and a width of 120, the bar is 0.25 × 120 =
                // 30 pixels wide.
                g.fillRect(x, 0, ((computeMetric(current).toDouble() / max) * width).toInt(), height)
              }
            }
          }
        }
      }
    }

    return MetricCellRenderer()
  }
}
