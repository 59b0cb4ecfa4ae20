/*
 * Base run-settings editor holding the two fields every profiling configuration shares: the
 * startup-dialog checkbox and the settings-scope combo. The IDE's applyEditorTo and
 * resetEditorFrom forward to open hooks, which subclasses extend by calling super first.
 * createEditor is final, so subclasses change the layout only through addComponents.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.ComboBox
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

abstract class SettingsEditorBase<T : ProfilingRunSettings> : SettingsEditor<T>() {
    private val skipStartupBox = JCheckBox("Skip session startup dialog")
    private val scopeBox = ComboBox(ProfilingSettingsScope.values())

    protected open fun applySettingsTo(settings: T) {
        settings.skipSessionStartup = skipStartupBox.isSelected
        settings.profilingSettingsScope = scopeBox.selectedItem as ProfilingSettingsScope
    }

    override fun applyEditorTo(settings: T) {
        applySettingsTo(settings)
    }

    protected open fun resetSettingsFrom(settings: T) {
        skipStartupBox.isSelected = settings.skipSessionStartup
        scopeBox.selectedItem = settings.profilingSettingsScope
    }

    override fun resetEditorFrom(settings: T) {
        resetSettingsFrom(settings)
    }

    final override fun createEditor(): JComponent {
        val panel = JPanel(MigLayout("insets 0, wrap", "[][grow]"))
        addComponents(panel)
        return panel
    }

    protected open fun addComponents(panel: JPanel) {
        panel.add(JLabel("Use profiling settings:"))
        // "split" puts the scope combo and the checkbox into one cell beside the label, and "wrap"
        // then ends the row.
        panel.add(scopeBox, "split")
        panel.add(skipStartupBox, "wrap")
    }
}
