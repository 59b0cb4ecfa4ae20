/*
 * Adds one JLabel per space-separated word and skips empty pieces, so a wrapping layout can break
 * between words.
 */
package com.zendeno.frontend.dialogs

import javax.swing.JLabel
import javax.swing.JPanel

internal class TextBlock(text: String) : InfoBlock(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        text.split(" ").filter { it.isNotEmpty() }.forEach {
            panel.add(JLabel(it))
        }
    }
}
