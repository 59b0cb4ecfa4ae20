/*
 * Edits the remote-JVM profiling fields on top of the shared scope and startup fields: platform
 * with bitness, install path and port. resetSettingsFrom copies the settings into the widgets
 * while updatingFromSettings is set. applySettingsTo writes the widgets back and rejects a port
 * that is not an integer.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.options.ConfigurationException
import com.zendeno.platform.HostPlatform as Platform
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class ZendeNoRunSettingsEditor : SettingsEditorBase<ZendeNoRunSettings>() {
    private val portField = JTextField(5)
    private val pathField = JTextField()
    private val platformBox = PlatformComboBox().also { box ->
        // Switching the platform resets the path to that platform's example install dir
        box.addActionListener { pathField.text = box.selectedPlatform.defaultInstallDir }
    }
    private val bit64Box = JCheckBox("64 bit JVM")
    /**
     * Set only during resetSettingsFrom; the finally block clears it even if a widget setter
     * throws.
     */
    private var updatingFromSettings = false

    protected class PlatformComboBox : JComboBox<Platform>() {
        init {
            // Items follow Platform.values() order, and the first one added becomes the initial
            // selection.
            Platform.values().forEach { addItem(it) }
        }
        var selectedPlatform: Platform
            get() = selectedItem as Platform
            set(platform) = setSelectedItem(platform)
    }

    override fun addComponents(panel: JPanel) {
        super.addComponents(panel)

        panel.apply {
            add(JLabel("Remote JVM:"))
            add(platformBox, "split")
            add(bit64Box, "wrap")
            add(JLabel("Remote ZendeNo path:"))
            add(pathField, "growx")
            add(JLabel("ZendeNo port:"))
            add(portField)
        }
    }

    override fun resetSettingsFrom(settings: ZendeNoRunSettings) {
        super.resetSettingsFrom(settings)
        updatingFromSettings = true
        try {
            platformBox.selectedPlatform = settings.platform
            bit64Box.isSelected = settings.arch64bit
            // Set after the platform, because selecting the platform fires the combo's listener,
            // which overwrites pathField with that platform's default dir.
            pathField.text = settings.path
            portField.text = settings.port.toString()
        } finally {
            updatingFromSettings = false
        }
    }

    override fun applySettingsTo(settings: ZendeNoRunSettings) {
        super.applySettingsTo(settings)
        // The base fields are applied even during a reset; only the ZendeNo-specific fields are
        // skipped.
        if (updatingFromSettings) return

        settings.platform = platformBox.selectedPlatform
        settings.arch64bit = bit64Box.isSelected
        settings.path = pathField.text
        try {
            // A blank or non-numeric port aborts with ConfigurationException after platform,
            // bitness and path have already been written to the settings.
            settings.port = portField.text.toInt()
        } catch (e: NumberFormatException) {
            throw ConfigurationException("Invalid ZendeNo Port: ${portField.text}")
        }
    }

    protected override fun disposeEditor() {

    }
}
