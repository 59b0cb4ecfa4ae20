/*
 * Installs the IntelliJ IDEA integration. After the base installation, it records this
 * installation in the Java user preferences and then shows a dialog telling the user to install
 * the ZendeNo plugin from the Marketplace.
 */
package com.zendeno.frontend.integration

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages

import java.awt.Component
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import javax.swing.JOptionPane.INFORMATION_MESSAGE

/**
 * Installs IntelliJ IDEA integration.
 */
internal class IdeaIntegration: Integration()
{
    
    override fun install(parentComponent: Component?)
    {
        super.install(parentComponent)
        // The preferences are written before the dialog appears.
        createRegistry()
        Dialogs.showMessage(parentComponent,
            Messages.get("idea.integration.alert"),
            Messages.getOrDefault("idea.integration.message",
                """Please open IntelliJ IDEA and install the "ZendeNo" plugin by selecting "Plugins"
in the IDE settings and searching for "ZendeNo" on the "Marketplace" tab.

The plugin will automatically find this ZendeNo installation.
"""),
            INFORMATION_MESSAGE)
    }
    
    /**
     * Stores the location of this installation in the user preferences.
     */
    private fun createRegistry()
    {
        val node = Preferences.userRoot().node("/com/zendeno/installation")
        // Every install sets forceUpdate to true and stores the value from executablePath() under
        // the per-user node /com/zendeno/installation.
        node.putBoolean("forceUpdate", true)
        node.put("executable", executablePath())
        try {
            // flush forces the values to the backing store. A BackingStoreException is ignored, so
            // install still shows its dialog.
            node.flush()
        }
        catch (ignored: BackingStoreException) {
        }
    }
    
}
