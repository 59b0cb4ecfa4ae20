/*
 * Links this installation to VS Code. After the base alert, it prepares the VS Code integration
 * directory. The dialog telling the user to install the extension appears only when that step
 * reports success. Otherwise the method returns without showing any message of its own.
 */
package com.zendeno.frontend.integration2

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.FrontendMessages
import com.zendeno.integrations.IntegrationPaths
import java.awt.Component
import java.io.File
import javax.swing.JOptionPane

class VSCodeIntegration : NullErrorStream() {
    override fun showAlert(component: Component?) {
        super.showAlert(component)
        if (!prepareTarget(File(IntegrationPaths.vsCodeDirectory().toString()))) return
        Dialogs.showMessage(
            component, FrontendMessages.getMessage("vscode.integration.alert"), FrontendMessages.getText(
                "vscode.integration.message",
                """Please open VS Code and install the "ZendeNo" extension by selecting "Extensions"
in the IDE settings and searching for "ZendeNo".

The extension will automatically find this ZendeNo installation.
"""
            ),
            JOptionPane.INFORMATION_MESSAGE
        )
    }
}
