/*
 * Chooses how a tag's HTML tooltip is attached, either through TooltipSupport or as Swing's own
 * tooltip text.
 */
package com.zendeno.frontend.dialogs

import com.welneria.framework.annotations.HtmlText
import com.welneria.framework.gui.ColoredTag
import com.welneria.framework.gui.TooltipSupport
import javax.swing.JComponent

enum class TooltipStyle {
  DIRECT {
    override fun apply(@HtmlText tooltip: String, component: ColoredTag) {
      TooltipSupport.install(component as JComponent, tooltip)
    }
  },
  SWING {
    override fun apply(@HtmlText tooltip: String, component: ColoredTag) {
      // Swing renders tooltip text as HTML only when it begins with <html>, so the prefix is added
      // here.
      component.toolTipText = "<html>$tooltip"
    }
  };

  abstract fun apply(@HtmlText tooltip: String, component: ColoredTag)
}
