/*
 * Chooses how a description reaches a tag: DIRECT hands it to HelpLabel.setHelpText, and SWING
 * sets a tooltip prefixed with <html> so its markup renders.
 */
package com.zendeno.frontend.panels

import com.welneria.framework.gui.HelpLabel
import com.welneria.framework.gui.TagLabel

enum class TooltipStyle {
  DIRECT {
    override fun apply(text: String, label: TagLabel) {
      HelpLabel.setHelpText(label, text)
    }
  },
  SWING {
    override fun apply(text: String, label: TagLabel) {
      label.toolTipText = "<html>$text"
    }
  };

  abstract fun apply(text: String, label: TagLabel)
}
