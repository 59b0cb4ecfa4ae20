/*
 * Navigates to the panel's selected source on a double click and reports the event as handled.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.ui.DoubleClickListener
import java.awt.event.MouseEvent

class NavigationDoubleClickListener(private val navigator: GraphTablePanel) : DoubleClickListener() {

    override fun onDoubleClick(e: MouseEvent): Boolean {
        navigator.navigateToSelectedSource()
        return true
    }
}
