/*
 * Draws a label whose text sits on a rounded rectangle filled with a tag color, which is the light
 * default unless given. The fill is painted first in paintComponent, and then JLabel paints the
 * text over it.
 */
package com.welneria.framework.gui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

class TagLabel @JvmOverloads constructor(text: String, private val tagColor: Color = DEFAULT_COLOR)
    : JLabel(text) {

    init {
        border = DEFAULT_BORDER
    }

    override fun paintComponent(g: Graphics) {
        val bckgr = g.color
        g.color = tagColor
        // Fills the whole component bounds, with 5-pixel corner arcs.
        g.fillRoundRect(0, 0, width, height, 5, 5)
        // Puts back the color the Graphics had on entry before JLabel paints the text.
        g.color = bckgr
        super.paintComponent(g)
    }

    /**
     * Contains class-level access to the default tag color of all TagLabels.
     */
    companion object {
        private val DEFAULT_COLOR = Color(230, 230, 255) // light blue
        /**
         * Insets the text by 3 pixels at top and bottom and 4 pixels at left and right, inside the
         * filled area.
         */
        private val DEFAULT_BORDER = EmptyBorder(3, 4, 3, 4)

        @JvmStatic
        val defaultTagColor: Color
            get() = DEFAULT_COLOR
    }
}
