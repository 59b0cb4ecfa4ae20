/*
 * Derives a selection highlight that keeps the hue of ThemeColors.defaultColor but takes
 * saturation and brightness from the look and feel's list selection background.
 */
package com.zendeno.integrations.idea.util

import java.awt.Color
import javax.swing.UIManager

/**
 * Implementing () -> Color lets this object serve as the initializer that ThemeColors passes to
 * createLazy.
 */
object SelectionColorSupplier : () -> Color {

    override fun invoke() = computeSelectionBackground()

    fun computeSelectionBackground(): Color {
        val selectionColor = UIManager.getColor("List.selectionBackground")
        val selectionHSB = FloatArray(3).also {
            Color.RGBtoHSB(selectionColor.red, selectionColor.green, selectionColor.blue, it)
        }

        val defaultBackgroundHSB = FloatArray(3).also {
            Color.RGBtoHSB(
                ThemeColors.defaultColor.red,
                ThemeColors.defaultColor.green,
                ThemeColors.defaultColor.blue,
                it
            )
        }

        return Color(Color.HSBtoRGB(defaultBackgroundHSB[0], selectionHSB[1], selectionHSB[2]))
    }
}
