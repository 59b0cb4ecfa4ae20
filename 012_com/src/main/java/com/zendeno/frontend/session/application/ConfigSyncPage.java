/*
 * Presents a config synchronization panel under an explanatory note inside an OK/Cancel dialog,
 * whose buttons, help and title handling come from the base dialog class. The panel is created in
 * createButtons and then placed by createContentComponent, so it must exist before the content is
 * built. Showing the dialog calls saveState on the panel first, and OK calls restoreState on it
 * before the base class handles OK.
 */
package com.zendeno.frontend.session.application;

import com.app.ui.BaseDialog;
import com.app.ui.MessageLabel;
import com.app.ui.OkCancelDialog;
import com.zendeno.frontend.launch.ConfigSyncPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConfigSyncPage extends OkCancelDialog {
    private static final String CONFIG_SYNC_ID = "zendeno.sessions.configSync";
    private static final int UNSET = -1;
    private static final int DEFAULT_WIDTH = 400;
    private ConfigSyncPanel syncPanel;

    public ConfigSyncPage(BaseDialog owner) {
        super(owner);

        buildDialog();
    }

    public ConfigSyncPanel getSyncPanel() {
        return syncPanel;
    }

    protected String getHelpKey() {
        return CONFIG_SYNC_ID;
    }

    protected String getDialogTitle() {
        return "Config Synchronization Options";
    }

    protected JComponent createContentComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The note gets 3 extra pixels on each side. The same amount is taken off again before the
        // panel row, so the panel sits at the original insets.
        gbc.insets.left += 3;
        gbc.insets.right += 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        MessageLabel note = new MessageLabel();
        note.setText("Note: These settings are only relevant if you've specified the \"nowait\" option for the -Xrun... or " +
                     "-agentlib... VM parameter. In that case the config file needs to be synchronized on the remote computer " +
                     "when the profiling settings are changed.\n\nPlease choose the desired synchronization options:\n");

        panel.add(note, gbc);

        gbc.gridy++;
        gbc.insets.left -= 3;
        gbc.insets.right -= 3;

        panel.add(syncPanel, gbc);

        gbc.gridy++;
        // An empty panel that takes all the vertical weight fills the rest of the height, which
        // keeps the note and the panel at the top.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;

        panel.add(new JPanel(), gbc);

        gbc.gridy++;

        return panel;
    }

    protected void createButtons() {
        super.createButtons();

        // createContentComponent adds this panel, which is assigned only here, so this must have
        // run before the content is built or a null would be added.
        syncPanel = new ConfigSyncPanel(false);
    }

    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getPreferredHeight() {
        return UNSET;
    }

    protected void onOk() {
        syncPanel.restoreState();

        super.onOk();
    }

    public void setVisible(boolean b) {
        if (b) {
            syncPanel.saveState();
        }

        super.setVisible(b);
    }
}
