/*
 * A tag shown as separate plain labels, one per word, which lets WrapLayout break the text between
 * words.
 */
package com.zendeno.frontend.tags

import javax.swing.JLabel
import javax.swing.JPanel

internal class WrappedTextTag(text: String) : Tag(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        // Consecutive spaces produce empty pieces, which the filter drops. For example, "a  b"
        // yields two labels.
        val words = text.split(" ").filter { it.isNotEmpty() }

        for (word in words) {
            panel.add(JLabel(word))
        }
    }
}
