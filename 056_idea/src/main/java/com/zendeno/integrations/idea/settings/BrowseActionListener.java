package com.zendeno.integrations.idea.settings;

import com.zendeno.integrations.idea.ui.ConfigDialog;
import com.zendeno.integrations.idea.ui.Selection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The JVM button of a {@link SettingsEditorPanel}: lets the user choose the remote JVM.
 */
class BrowseActionListener implements ActionListener {
    private final SettingsEditorPanel editor;

    BrowseActionListener(SettingsEditorPanel editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        JvmSettings current = SettingsEditorPanel.getSettings(editor);
        Selection selection = current == null ? new Selection("", "", "", false)
                : new Selection(current.getPlatform(), current.getVendor(), current.getVersion(), current.isX64());
        Selection chosen = new ConfigDialog(SettingsEditorPanel.getPanel(editor)).showDialog(selection);
        if (chosen != null) {
            SettingsEditorPanel.loadSettings(editor,
                    new JvmSettings(chosen.getFirst(), chosen.getSecond(), chosen.getThird(), chosen.isChecked()));
        }
    }
}
