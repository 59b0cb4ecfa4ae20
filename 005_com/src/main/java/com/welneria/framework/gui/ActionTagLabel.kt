/*
 * Draws a tag label with a clickable button inside its right padding. The constructor reserves
 * that padding (five pixels plus the button's preferred width), and doLayout places the button
 * there, vertically centred.
 */
package com.welneria.framework.gui

import java.awt.Color
import java.awt.Point
import java.awt.event.ActionListener
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

/**
 * A tag label that also includes a button that the user can click on.
 */
class ActionTagLabel : TagLabel {

    private val button = ActionButton.create()

    constructor(label: String, listener: ActionListener) : this(label, TagLabel.colors, listener)
    constructor(label: String, tagColor: Color, listener: ActionListener) : super(label, tagColor) {
        button.addActionListener(listener)
        add(button)
        border = CompoundBorder(
            EmptyBorder(0, 0, 0, 5 + button.preferredSize.width),
            TagLabel.emptyBorder
        )
    }

    override fun doLayout() {
        button.size = button.preferredSize
        // With a preferred width of 80 and a 16-pixel button, x is 80 - 16 - 5 = 59.
        button.setLocation(Point(preferredSize.width - button.width - 5, (preferredSize.height - button.height) / 2))
    }
}
