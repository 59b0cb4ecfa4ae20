/*
 * Reapplies the table grid color through the given updater whenever the IDE look and feel changes.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener

class LafGridColorListener(private val updater: TableGridColorUpdater) : LafManagerListener {

    override fun lookAndFeelChanged(manager: LafManager) {
        updater.applyGridColor()
    }

}
