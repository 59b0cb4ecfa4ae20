package com.zendeno.integrations.idea.util

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener

object ThemeRefreshListener : LafManagerListener {
    override fun lookAndFeelChanged(source: LafManager) {
        // Reset the color so it gets computed again
        ThemeColors.lazySelectionColor.reset()
    }
}
