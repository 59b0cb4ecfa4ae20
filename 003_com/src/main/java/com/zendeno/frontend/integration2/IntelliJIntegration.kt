/*
 * Links this installation to IntelliJ IDEA. When the alert is shown, it runs the base alert first.
 * It then writes the executable path and a forceUpdate flag under a fixed user preferences node.
 * Finally it shows a dialog asking the user to install the plugin from the Marketplace.
 */
package com.zendeno.frontend.integration2

import com.welneria.framework.util.PreferencesUtil
import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.FrontendMessages
import java.awt.Component
import java.util.prefs.Preferences
import javax.swing.JOptionPane

class IntelliJIntegration : NullErrorStream() {
    override fun showAlert(component: Component?) {
        super.showAlert(component)
        savePreferences()
        Dialogs.showMessage(
            component, FrontendMessages.getMessage("idea.integration.alert"), FrontendMessages.getText(
                "idea.integration.message",
                """Please open IntelliJ IDEA and install the "ZendeNo" plugin by selecting "Plugins"
in the IDE settings and searching for "ZendeNo" on the "Marketplace" tab.

The plugin will automatically find this ZendeNo installation.
"""
            ),
            JOptionPane.INFORMATION_MESSAGE
        )
    }

    // Records this installation so that the IDE plugin can find it
    private fun savePreferences() {
        val root = Preferences.userRoot()
        // The path is absolute, so it resolves to the same node no matter which class or package
        // reads it.
        val preferences = root.node("/com/zendeno/installation")
        preferences.putBoolean("forceUpdate", true)
        preferences.put("executable", executablePath())
        PreferencesUtil.flush(preferences)
    }
}
