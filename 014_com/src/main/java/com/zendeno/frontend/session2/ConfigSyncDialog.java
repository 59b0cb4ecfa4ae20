/*
 * Dialog that shows the config synchronization choices below a short explanation, using a
 * ConfigSyncPanel built without the separate SSH action. The panel's state is snapshotted each
 * time the dialog becomes visible and restored on cancel, so cancelling discards edits made since
 * it opened.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.settings.SessionConfig;
import com.zendeno.frontend.launch.ConfigSyncPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConfigSyncDialog extends AbstractDialog {

    /**
     * Returned as the base height in place of a fixed value.
     */
    private static final int UNSET_SIZE = -1;
    private static final int PREFERRED_WIDTH = 500;

    private ConfigSyncPanel syncPanel;

    public ConfigSyncDialog(StackedDialog stackedDialog) {
        super(stackedDialog);
        initialize2();
    }

    public ConfigSyncPanel getLayoutConstraints() {
        return syncPanel;
    }

    @Override
    protected String getDialogTitle() {
        return "Config Synchronization Options";
    }

    @Override
    protected JComponent computeSize() {
        // syncPanel is assigned in createButtons, so that call has to come before this one or a
        // null component would be added.
        JPanel innerPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        PlainTextArea textArea = new PlainTextArea();
        textArea.setText("The synchronization action configured below is performed each time the profiling " +
                "settings are changed.\n\nPlease choose the desired synchronization action:");
        innerPanel.add(textArea, "growx, wrap para");
        innerPanel.add(syncPanel, "growx, wrap para");
        return innerPanel;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        syncPanel = new ConfigSyncPanel(false);
    }

    @Override
    protected int getBaseWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return UNSET_SIZE;
    }

    @Override
    protected void cancelAndHide() {
        // Restores the snapshot taken in setVisible before the base class hides the dialog.
        syncPanel.restoreState();
        super.cancelAndHide();
    }

    @Override
    public void setVisible(boolean visible) {
        // Only showing takes a snapshot; hiding leaves the last snapshot in place for a later
        // cancel.
        if (visible) syncPanel.saveState();
        super.setVisible(visible);
    }

    public void loadSettings(SessionConfig sc) {
        syncPanel.loadSettings(sc);
    }

}
