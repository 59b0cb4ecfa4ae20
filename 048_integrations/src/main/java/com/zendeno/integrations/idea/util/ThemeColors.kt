/*
 * Supplies highlight colors: a fixed light or dark red default, and a selection color computed
 * once and cached, which ThemeRefreshListener clears whenever the look and feel changes.
 */
package com.zendeno.integrations.idea.util

import com.intellij.ide.ui.LafManager
import com.intellij.ui.JBColor
import java.awt.Color

object ThemeColors {

    internal val defaultColor = JBColor(Color(241, 139, 139), Color(100, 12, 12))
    internal val lazySelectionColor = createLazy(SelectionColorSupplier)

    init {
        LafManager.getInstance().addLafManagerListener(ThemeRefreshListener)
    }

    private fun computeSelectionColor(): Color {
        return lazySelectionColor.value
    }

    fun getColor(isSelected: Boolean): Color {
        return if (isSelected) computeSelectionColor() else defaultColor
    }
}
