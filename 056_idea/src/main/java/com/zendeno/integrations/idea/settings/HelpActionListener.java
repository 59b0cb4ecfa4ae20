package com.zendeno.integrations.idea.settings;

import com.intellij.openapi.ui.Messages;
import com.zendeno.integrations.idea.util.MessageBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The help button of a {@link SettingsEditorPanel}: explains how the remote JVM is started with the agent.
 */
class HelpActionListener implements ActionListener {
    private final SettingsEditorPanel editor;

    HelpActionListener(SettingsEditorPanel editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        Messages.showInfoMessage(SettingsEditorPanel.getPanel(editor), MessageBundle.message("remote.help.text"),
                MessageBundle.message("remote.help.title"));
    }
}
