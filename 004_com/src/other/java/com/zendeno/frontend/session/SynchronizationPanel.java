/*
 * Dialog page that shows a short description above a SyncTargetPanel and ties that panel into the
 * page lifecycle. Showing the page takes a snapshot of the panel state with saveState, and
 * resetOptions rolls back to that snapshot before the base reset. loadSettings fills the panel
 * from a SessionConfig.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.StackedDialogPage;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SynchronizationPanel extends StackedDialogPage {

    private static final int NO_LIMIT = -1;
    private static final int PREFERRED_HEIGHT = 500;
    private SyncTargetPanel syncOptions;

    public SynchronizationPanel(StackedDialog dialog) {
        super(dialog);
        initPage();
    }

    public SyncTargetPanel getSyncOptions() {
        return syncOptions;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("config.synchronization.options.title");
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        MultiLineLabel descriptionLabel = new MultiLineLabel();
        descriptionLabel.setText(FrontendMessages.getText("config.sync.action",
            "The synchronization action configured below is performed each time "
                + "the profiling settings are changed.\n\n"
                + "Please choose the desired synchronization action:"));
        panel.add(descriptionLabel, "growx, wrap para");
        // syncOptions must already exist at this point; it is created in initOptions, not in the
        // constructor body.
        panel.add(syncOptions, "growx, wrap para");

        return panel;
    }

    @Override
    protected void initOptions() {
        super.initOptions();
        syncOptions = new SyncTargetPanel(false);
    }

    @Override
    protected int getPreferredHeight() {
        return PREFERRED_HEIGHT;
    }

    @Override
    protected int getMinimumHeight() {
        return NO_LIMIT;
    }

    @Override
    protected void resetOptions() {
        // The panel is restored before the base reset, which undoes any edits made since the page
        // was last shown.
        syncOptions.restoreState();
        super.resetOptions();
    }

    @Override
    public void setVisible(boolean on) {
        // Only showing the page takes a snapshot; hiding it leaves the last snapshot in place for
        // resetOptions.
        if (on) {
            syncOptions.saveState();
        }

        super.setVisible(on);
    }

    public void loadSettings(SessionConfig sessionConfig) {
        syncOptions.loadSettings(sessionConfig);
    }

}
