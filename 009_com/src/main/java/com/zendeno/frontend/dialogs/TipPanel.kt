/*
 * A transparent wrapping panel with 6-pixel padding and gaps that never grows wider than its
 * parent.
 */
package com.zendeno.frontend.dialogs

import com.welneria.framework.gui.WrapLayout
import java.awt.Insets
import javax.swing.JPanel

open class TipPanel(private val outerBorder: Boolean = true) : JPanel(WrapLayout(3, PADDING, GAP)) {
  init {
    isDoubleBuffered = false
    isOpaque = false
    putClientProperty("migLayout.dynamicAspectRatio", true)
  }

  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    // Capping the width at the parent's forces the layout to wrap tags onto new rows instead of
    // overflowing; with no parent the requested width is kept.
    super.setBounds(x, y, width.coerceAtMost(parent?.width ?: width), height)
  }

  // without an outer border, negative insets offset the layout gaps at the edges
  override fun getInsets(): Insets = if (!outerBorder) Insets(-PADDING, -PADDING, -PADDING, -PADDING) else super.getInsets()

  companion object {
    private const val PADDING = 6
    private const val GAP = 6
  }
}
