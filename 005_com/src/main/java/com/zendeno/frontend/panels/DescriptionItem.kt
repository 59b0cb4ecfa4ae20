/*
 * Base for panel items rendering their text with a tooltip style.
 */
package com.zendeno.frontend.panels

import javax.swing.JPanel

internal abstract class DescriptionItem(val text: String) {
  abstract fun render(panel: JPanel, style: TooltipStyle)
}
