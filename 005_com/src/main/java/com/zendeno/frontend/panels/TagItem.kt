/*
 * Adds one JLabel per space-separated word and skips empty pieces: "I/O  bound" gives the labels
 * "I/O" and "bound".
 */
package com.zendeno.frontend.panels

import javax.swing.JLabel
import javax.swing.JPanel

internal class TagItem(text: String) : DescriptionItem(text) {
  override fun render(panel: JPanel, style: TooltipStyle) {
    for (s in text.split(" ").filter { it.isNotEmpty() }) {
      panel.add(JLabel(s))
    }
  }
}
