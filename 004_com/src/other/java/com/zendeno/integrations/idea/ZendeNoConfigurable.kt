/*
 * Settings page for ZendeNo that delegates to one SettingsPanel created with the configurable. The
 * panel serves as the UI component and handles the modification check, apply and reset.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.zendeno.annotations.IntegrationTag
import javax.swing.JComponent

@IntegrationTag
class ZendeNoConfigurable : Configurable.NoScroll, SearchableConfigurable {
    private val settings = SettingsPanel()

    override fun getId() = "zendeno"

    override fun enableSearch(option: String): Runnable? = null

    override fun getDisplayName() = "ZendeNo"

    override fun getHelpTopic(): String? = null

    override fun createComponent(): JComponent = settings

    override fun isModified() = settings.isModified

    override fun apply() {
        settings.apply()
    }

    override fun reset() {
        settings.reset()
    }

    /**
     * The panel field is kept, so createComponent returns the same instance when the page is
     * reopened.
     */
    override fun disposeUIResources() {
    }
}
