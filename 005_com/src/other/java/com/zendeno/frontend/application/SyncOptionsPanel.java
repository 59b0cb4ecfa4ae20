/*
 * A dialog that wraps a SyncActionPanel with an explanatory message, at a base width of 500 and an
 * unset base height. Each time it is shown, the panel's state is snapshotted, and cancel restores
 * that snapshot before closing, so edits made and then cancelled are reverted. loadFromSession
 * forwards to the panel, and getCredentials exposes it to the caller.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SyncOptionsPanel extends AbstractDialog {
    /**
     * Returned as the base height.
     */
    private static final int UNSET_VALUE = -1;
    private static final int PREFERRED_WIDTH = 500;

    private SyncActionPanel syncActionPanel;

    public SyncOptionsPanel(BaseDialog baseDialog) {
        super(baseDialog);
        initialize2();
    }

    public SyncActionPanel getCredentials() {
        return syncActionPanel;
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("config.synchronization.options.title");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        MessageLabel messageLabel = new MessageLabel();
        messageLabel.setText(FrontendMessages.getText("config.sync.action", "" +
                "The synchronization action configured below is performed " +
                "each time the profiling settings are changed.\n" +
                "\n" +
                "Please choose the desired synchronization action:"));
        panel.add(messageLabel, "growx, wrap para");
        panel.add(syncActionPanel, "growx, wrap para");
        return panel;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // createContent adds syncActionPanel, so it must be created here before createContent
        // runs; false means SSH gets a colon and its own text field.
        syncActionPanel = new SyncActionPanel(false);
    }

    @Override
    protected int getBaseWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return UNSET_VALUE;
    }

    @Override
    protected void cancel() {
        // The snapshot is restored before the base class closes the dialog.
        syncActionPanel.restoreState();
        super.cancel();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The snapshot is taken only when showing, never when hiding.
            syncActionPanel.saveState();
        }
        super.setVisible(visible);
    }

    public void loadFromSession(SessionConfig2 sessionConfig2) {
        syncActionPanel.loadFromSession(sessionConfig2);
    }

}
