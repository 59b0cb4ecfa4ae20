/*
 * Paints the label over a filled rounded rectangle in its tag colour, padded by a shared empty
 * border. The companion getters expose the default colour and border so that subclasses such as
 * ActionTagLabel can reuse them.
 */
package com.welneria.framework.gui

import com.install4j.runtime.beans.LightOrDarkColor
import java.awt.Color
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

/**
 * A label that gets surrounded with a rounded rectangle.
 */
open class TagLabel @JvmOverloads constructor(
    label: String,
    private val tagColor: Color = defaultColors
) : JLabel(label) {
    companion object {
        private val defaultColors = LightOrDarkColor(Color(230, 230, 255), Color(0, 20, 77))
        @JvmStatic
        val colors; get() = defaultColors
        private val defaultBorder = EmptyBorder(3, 4, 3, 4)
        val emptyBorder; get() = defaultBorder
    }

    init {
        border = defaultBorder
    }

    override fun paintComponent(g: Graphics) {
        val oldColor = g.color
        g.color = tagColor
        g.fillRoundRect(0, 0, width, height, 5, 5)
        // Restores the caller's colour, so super receives the Graphics as it arrived.
        g.color = oldColor
        super.paintComponent(g)
    }
}
