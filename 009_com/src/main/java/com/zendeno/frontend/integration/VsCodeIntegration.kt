/*
 * Runs the base installation, then tells the user to add the ZendeNo extension in VS Code when
 * isInstalled accepts the cache directory.
 */
package com.zendeno.frontend.integration

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import com.zendeno.integrations.IntegrationPaths

import java.awt.Component
import java.io.File
import javax.swing.JOptionPane.INFORMATION_MESSAGE

/**
 * Installs VS Code integration.
 */
class VsCodeIntegration: Integration()
{
    
    override fun install(parentComponent: Component?)
    {
        super.install(parentComponent)
        // If the check fails, install returns without showing any dialog.
        if (!isInstalled(File(IntegrationPaths.getCacheDirectory().toString()))) {
            return
        }
        // The title and text come from Messages, and the built-in English text is the fallback for
        // the message key.
        Dialogs.showMessage(parentComponent,
            Messages.get("vscode.integration.alert"),
            Messages.getOrDefault("vscode.integration.message",
                """Please open VS Code and install the "ZendeNo" extension by selecting "Extensions"
in the IDE settings and searching for "ZendeNo".

The extension will automatically find this ZendeNo installation.
"""),
            INFORMATION_MESSAGE)
    }
    
}
