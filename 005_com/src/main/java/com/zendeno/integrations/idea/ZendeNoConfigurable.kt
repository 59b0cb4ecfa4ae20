/*
 * Shows one settings panel as a searchable, non-scrolling IDE settings page. The modified, apply
 * and reset calls all delegate to that panel, which is created once with the configurable and
 * returned as its component.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.zendeno.annotations.Marker
import javax.swing.JComponent

@Marker
class ZendeNoConfigurable : Configurable.NoScroll, SearchableConfigurable {

    private val settingsPanel = ZendeNoConfigPanel()

    override fun getId() = "zendeno"

    override fun enableSearch(option: String) = null

    override fun getDisplayName() = "ZendeNo"

    override fun getHelpTopic() = null

    override fun createComponent(): JComponent = settingsPanel

    override fun isModified() = settingsPanel.isModified()

    override fun apply() {
        settingsPanel.apply()
    }

    override fun reset() {
        settingsPanel.reset()
    }

    /**
     * Empty, so the panel is kept for the configurable's whole lifetime.
     */
    override fun disposeUIResources() {
    }

}
