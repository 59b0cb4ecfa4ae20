/*
 * Transparent panel that lays out its children with WrapFlowLayout and 6-pixel gaps. Without an
 * outer border it reports minus-gap insets instead of the superclass ones.
 */
package com.zendeno.frontend.panels

import com.welneria.framework.gui.WrapFlowLayout
import java.awt.Insets
import javax.swing.JPanel

open class ModeInfoPanel : JPanel {
  private val outerBorder: Boolean

  @JvmOverloads
  constructor(outerBorder: Boolean = true) : super(WrapFlowLayout(3, hgap, vgap)) {
    this.outerBorder = outerBorder
    isDoubleBuffered = false
    isOpaque = false
    putClientProperty("migLayout.dynamicAspectRatio", true)
  }

  /**
   * Clamps the width to the parent's width: a requested 450 inside a 300-wide parent gives 300.
   * With no parent, the requested width stands.
   */
  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    super.setBounds(x, y, minOf(width, parent?.width ?: width), height)
  }

  override fun getInsets(): Insets {
    if (!outerBorder) { // TODO same hgap and vgap
      return Insets(hgap * -1, hgap * -1, vgap * -1, vgap * -1)
    }
    return super.getInsets()!!
  }

  companion object {
    private const val hgap = 6
    private const val vgap = 6
  }
}
