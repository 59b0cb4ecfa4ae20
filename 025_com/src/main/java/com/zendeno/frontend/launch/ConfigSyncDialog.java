/*
 * Dialog that shows a ConfigSyncPanel under an explanatory text and lets a cancel undo changes
 * made while it was open. syncPanel is created in createButtons and added in createContent, so
 * createButtons must run before createContent. Each time the dialog is shown, the panel state is
 * saved, and cancelAndHide restores it before hiding.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.settings.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConfigSyncDialog extends AbstractDialog {

    private static final int UNLIMITED = -1;
    private static final int PREFERRED_HEIGHT = 500;
    /**
     * Holds the sync choices. The panel itself keeps the saved state that a cancel returns to.
     */
    private ConfigSyncPanel syncPanel;

    public ConfigSyncDialog(Window owner) {
        super(owner);
        initDialog();
    }

    public ConfigSyncPanel getSyncPanel() {
        return syncPanel;
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("config.synchronization.options.title");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        HtmlTextPane actionLabel = new HtmlTextPane();
        actionLabel.setText(FrontendMessages.getHtml("config.sync.action", "The synchronization action configured below is performed each time the profiling settings are changed.\n\nPlease choose the desired synchronization action:"));
        panel.add(actionLabel, "growx, wrap para");
        panel.add(syncPanel, "growx, wrap para");

        return panel;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The panel is created here, not in the constructor, so it exists only once createButtons
        // has run.
        syncPanel = new ConfigSyncPanel(false);
    }

    @Override
    protected int getPreferredHeight() {
        // The preferred height is fixed at 500, while the maximum height returns the UNLIMITED
        // constant.
        return PREFERRED_HEIGHT;
    }

    protected int getMaximumHeight() {
        return UNLIMITED;
    }

    @Override
    protected void cancelAndHide() {
        // The restore happens before the superclass hides the dialog, so the panel already holds
        // the saved state once the dialog closes.
        syncPanel.restoreState();
        super.cancelAndHide();
    }

    @Override
    public void setVisible(boolean visible) {
        // The state is captured on every show, giving cancelAndHide a point to restore.
        if (visible) syncPanel.saveState();
        super.setVisible(visible);
    }

    public void loadSettings(SessionConfig config) {
        // A load while the dialog is visible comes after the save point, so a later cancel reverts
        // to the state from before the load.
        syncPanel.loadSettings(config);
    }
}
