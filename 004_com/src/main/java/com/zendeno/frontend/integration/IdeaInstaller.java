/*
 * Records this installation in user preferences for the IntelliJ IDEA plugin to read, then tells
 * the user to install that plugin from inside the IDE. The work runs as a side effect of
 * setParent, so assigning the parent starts it.
 */
package com.zendeno.frontend.integration;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class IdeaInstaller extends BaseInstaller {
    @Override
    public void setParent(Component parent) {
        super.setParent(parent);
        // Runs after the parent is stored and before the message, so the preference values are
        // written by the time the user is told to install the plugin.
        registerWithIdea();

        DialogUtil.showMessage(parent, FrontendMessages.getMessage("idea.integration.alert"),
                FrontendMessages.getText("idea.integration.message",
                        "Please open IntelliJ IDEA and install the \"ZendeNo\" plugin by selecting \"Plugins\"\nin the IDE settings and searching for \"ZendeNo\" on the \"Marketplace\" tab.\n\nThe plugin will automatically find this ZendeNo installation."),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void registerWithIdea() {
        Preferences node = Preferences.userRoot().node("/com/zendeno/installation");
        // forceUpdate is set on every call, and executable is overwritten with the current
        // launcher path.
        node.putBoolean("forceUpdate", true);
        node.put("executable", getExecutablePath());
        try {
            // Forces the values to the backing store now; a failure is ignored and the user still
            // sees the message.
            node.flush();
        } catch (BackingStoreException ignored) {
        }
    }
}
