/*
 * Settings page with the id "zendeno" that hands all its work to one SettingsPanel. The panel is
 * the displayed component, reports whether it has been modified, and applies or resets the
 * settings.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.zendeno.annotations.Instrumented
import javax.swing.JComponent

@Instrumented
class ZendeNoConfigurable: Configurable.NoScroll, SearchableConfigurable {

    private val settingsPanel = SettingsPanel()

    override fun getId() = "zendeno"

    /**
     * Returning null means there is no action to run for a searched option.
     */
    override fun enableSearch(option: String) = null

    override fun getDisplayName(): String = "ZendeNo"

    override fun getHelpTopic() = null

    override fun createComponent(): JComponent = settingsPanel

    override fun isModified(): Boolean = settingsPanel.isModified()

    override fun apply() = settingsPanel.applySettings()

    override fun reset() = settingsPanel.resetSettings()

    override fun disposeUIResources() { }
}
